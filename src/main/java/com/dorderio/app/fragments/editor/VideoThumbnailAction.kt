package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Media

/**
 * Thumbnail step for a video row, run as a function object. It hands the file path, the thumbnail
 * view and a VideoThumbnailRequest for sizing to the recycler's loadVideoThumbnail.
 */
internal class VideoThumbnailAction(
    private val holder: DeviceVideoPicker.VideoViewHolder,
    private val picker: DeviceVideoPicker,
    private val item: Media
) : () -> Unit {
    override fun invoke() {
        // Media that failed before gets no thumbnail source
        val url = if (item in picker.failedMedia) "" else item.fileUrl!!
        val thumbnail = holder.thumbnail

        // Nothing loads when the holder has no recycler.
        holder.recycler?.loadVideoThumbnail(
            url,
            thumbnail,
            0L,
            null,
            holder,
            VideoThumbnailRequest(item),
            null
        )
    }
}
