/*
 * Shows the soft keyboard for the name field, and does nothing when the fragment has no activity.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.widget.EditTextWithOnBack

class ShowKeyboardOnEdit(
    val placeholders: BrandKitElementsWithPlaceholders<*>,
    val etName: EditTextWithOnBack
): Function0<Unit> {
    override fun invoke() {
        placeholders.activity?.showKeyboard(etName)
    }
}
