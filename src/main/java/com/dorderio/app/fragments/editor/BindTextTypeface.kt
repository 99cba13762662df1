/*
 * Returns a typeface callback that, only while the holder still shows that position, hides its
 * progress bar and applies the font.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Typeface
import android.view.View

internal fun bindTextTypeface(holder: Layers.ViewHolder, position: Int): (Typeface?) -> Unit = { typeface ->
  if (holder.dataPosition == position) {
    holder.progressBar.visibility = View.GONE
    holder.textField.typeface = typeface
  }
}
