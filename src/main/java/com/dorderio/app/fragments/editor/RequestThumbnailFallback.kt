/*
 * Returns an action that, if the holder still shows that position and has no drawable, sets
 * thumbUrl to "failed" and shows the image placeholder.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal fun requestThumbnailFallback(holder: Layers.ViewHolder, position: Int, element: EditorElement): () -> Unit = {
  if (holder.dataPosition == position && holder.imageView.drawable == null) {
    element.thumbUrl = "failed"
    holder.showImagePlaceholder(position, element)
  }
}
