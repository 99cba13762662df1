/*
 * Returns a load callback that shows the image placeholder after a failed load, but only if the
 * holder still shows that position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

private fun thumbnailFailed(position: Int, element: EditorElement): (Layers.ViewHolder, Boolean) -> Unit = { holder, success ->
  if (!success && position == holder.dataPosition)
    holder.showImagePlaceholder(position, element)
}
