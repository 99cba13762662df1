/*
 * Reacts to a failed thumbnail load, unless the row now shows another position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

suspend fun showThumbnailFailure(
    position: Int,
    holder: Layers.ViewHolder,
    thumbnail: String,
    item: EditorElement
) {
    if (position != holder.dataPosition)
        return

    // Data URIs mark the item failed and get a placeholder, while other sources just clear the
    // image.
    if (thumbnail.startsWith("data:")) {
        item.thumbUrl = "failed"
        holder.showImagePlaceholder(position, item)
    } else {
        holder.imageView.alpha = 1f
        holder.imageView.setImageDrawable(null)
    }
}
