/*
 * Returns a load callback that switches the image to center-crop after a successful load, but only
 * if the holder still shows that position.
 */
package com.dorderio.app.fragments.editor

import android.widget.ImageView

private fun placeholderLoaded(position: Int): (Layers.ViewHolder, Boolean) -> Unit = { holder, success ->
  if (success && holder.dataPosition == position)
    holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
}
