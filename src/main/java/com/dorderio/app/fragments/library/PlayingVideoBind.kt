package com.dorderio.app.fragments.library

import android.view.ViewGroup.LayoutParams
import com.dorderio.app.model.BrandKitFile
import com.dorderio.app.utilities.fitSize
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.util.toUri

private class PlayingVideoBind(
    private val videos: BrandKitVideos,
    private val item: BrandKitFile,
    private val holder: BrandKitVideos.PlayingVideoViewHolder,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        // The fitted size leaves 4dp of inner margin, converted to pixels.
        val cP = videos.fitSize(item.size, innerMarginPx = 4.dpAsPx.toInt())

        // A non-positive fitted width falls back to WRAP_CONTENT for both sides. The height branch
        // also tests the width, so a zero height with a positive width still yields a fixed
        // height.
        holder.videoView.layoutParams.width = if (cP.currentWidth > 0) cP.currentWidth.toInt() else LayoutParams.WRAP_CONTENT
        holder.videoView.layoutParams.height = if (cP.currentWidth > 0) cP.currentHeight.toInt() else LayoutParams.WRAP_CONTENT
        holder.videoView.requestLayout()

        // A null url passes null to setVideoURI, so nothing is loaded.
        holder.videoView.setVideoURI(item.url?.toUri())
        holder.videoView.setOnPreparedListener(FieldTouchListener(position, holder, item))
        holder.videoView.setOnErrorListener(VideoErrorListener(position, holder, item))
    }
}

/** Sizes the playing cell's video view to the item and starts loading its video, once the cell is laid out. */
fun playVideoBind(videos: BrandKitVideos, item: BrandKitFile, holder: BrandKitVideos.PlayingVideoViewHolder, position: Int) =
    PlayingVideoBind(videos, item, holder, position)()
