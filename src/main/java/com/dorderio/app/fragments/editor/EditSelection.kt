/*
 * Builds a deferred action that, when position is non-null and the holder still shows it, opens
 * the keyboard on the text field. If the trimmed text still equals the double-tap-to-edit prompt
 * string, it also selects all of it.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.utilities.showKeyboard
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.getTrimmedText
import com.dorderio.presentations.R

private fun editSelection(position: Int?, holder: Layers.ViewHolder, items: Layers): () -> Unit = {
  if (position != null && position == holder.dataPosition) {
    items.activity?.showKeyboard(holder.textField)

    if (holder.textField.getTrimmedText() == getTextResource(R.string.double_tap_on_text_to_edit))
      holder.textField.setSelection(0, holder.textField.text.length)
  }
}
