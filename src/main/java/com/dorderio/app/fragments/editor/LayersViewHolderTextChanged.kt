/*
 * Turns edits in a layer row's text field into a text-changed event tagged with the layers
 * object's hash code.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R

internal class LayersViewHolderTextChanged(
    private val holder: Layers.ViewHolder,
    private val layers: Layers,
) : (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(text: CharSequence, start: Int, before: Int, count: Int) {
        // Only edits made while the field is focusable and focused are reported.
        if (holder.textField.let { it.isFocusable && it.isFocused })
            // Empty text is replaced by the tap-to-edit hint resource before posting.
            Event(
                "cmdTextChanged",
                if (text.isNotEmpty()) text.toString() else getTextResource(R.string.double_tap_on_text_to_edit),
                layers.hashCode(),
                null,
                null,
                null,
                null,
                null,
                null,
                false
            ).postDelayed(0L)
    }

}
