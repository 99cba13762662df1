/*
 * Bind step for a playing-video row, run as a function object. It sizes the VideoView to fit the
 * media in the picker with a 4 dp margin, loads the local file, and attaches prepared and error
 * listeners tied to the same position, holder and item.
 */
package com.dorderio.app.fragments.editor

import android.view.ViewGroup
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.fitSize
import com.dorderio.core.base.dpToPx
import com.dorderio.core.util.toUri
import java.io.File

internal class PlayingVideoBindAction(
    private val picker: DeviceVideoPicker,
    private val item: Media,
    private val holder: DeviceVideoPicker.PlayingVideoViewHolder,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        // When currentWidth is 0 or less, both dimensions fall back to WRAP_CONTENT.
        val size = picker.fitSize(
            item.size,
            margin = dpToPx(4).toInt()
        )

        val videoView = holder.videoView

        // The height is only applied when a width is known
        videoView.layoutParams.width = if (size.currentWidth > 0) size.currentWidth.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        videoView.layoutParams.height = if (size.currentWidth > 0) size.currentHeight.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
        videoView.requestLayout()
        // fileUrl must be non-null here; the !! throws otherwise.
        videoView.setVideoURI(File(item.fileUrl!!).toUri())

        // Both listeners capture the position, so they can tell whether the holder still shows
        // this item.
        videoView.setOnPreparedListener(VideoPreparedListener(position, holder, item))
        videoView.setOnErrorListener(VideoErrorListener(position, holder, item))
    }
}
