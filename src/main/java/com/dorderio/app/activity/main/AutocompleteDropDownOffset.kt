/*
 * Sets the field's drop-down vertical offset to minus the field's height, moving the list up by
 * that height.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.view.AutoCompleteEditText

internal object AutocompleteDropDownOffset : (AutoCompleteEditText) -> Unit {
    override fun invoke(it: AutoCompleteEditText) {
        it.dropDownVerticalOffset = -it.height
    }
}
