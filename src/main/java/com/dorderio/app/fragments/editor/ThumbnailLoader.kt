package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import com.dorderio.app.model.EditorElement
import java.io.File

suspend fun showLoadedThumbnail(
    position: Int,
    holder: Layers.ViewHolder,
    bitmap: Bitmap?,
    item: EditorElement,
    thumbFile: File) {
    if (position != holder.dataPosition)
        return

    // The bitmap alone is not enough, because the file may be gone after the suspending check.
    if (bitmap != null && thumbnailFileExists(thumbFile)) {
        // Checked again since the holder may have been rebound while the file check was suspended.
        if (position == holder.dataPosition)
            holder.showThumbnail(position, item, thumbFile)
    } else {
        // Marks the item as failed so the placeholder is shown in place of the thumbnail.
        item.thumbUrl = "failed"
        holder.showImagePlaceholder(position, item)
    }
}
