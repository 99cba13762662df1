package com.dorderio.app.fragments.library

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.dorderio.app.model.BrandKitFile
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.aspectFitSize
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
        val cP = videos.aspectFitSize(item.size ?: Size(0, 0), padding = 4.dpAsPx.toInt())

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

/** Starts the playing cell's video once prepared, if the cell still shows that position. */
private class FieldTouchListener(
    private val position: Int,
    private val holder: BrandKitVideos.PlayingVideoViewHolder,
    private val item: BrandKitFile
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        if (position != holder.dataPosition)
            return

        holder.progressBar.visibility = View.GONE
        holder.videoView.start()
    }
}

/** A video that fails to play is shown as the cell's playback error; the error counts as handled. */
private class VideoErrorListener(
    private val position: Int,
    private val holder: BrandKitVideos.PlayingVideoViewHolder,
    private val item: BrandKitFile
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        holder.showError(position, item)
        return true
    }
}
