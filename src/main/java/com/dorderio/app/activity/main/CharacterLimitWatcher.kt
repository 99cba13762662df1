/*
 * Text-change handler that clears a shown error once text is non-empty and shows the counter only
 * at or over the limit for untagged fields; a null til makes it do nothing.
 */
package com.dorderio.app.activity.main

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

class CharacterLimitWatcher(val til: TextInputLayout?, val thisApplyCharacterLimit: EditText, val limit: Int) {

    operator fun invoke(it: CharSequence, start: Int, before: Int, count: Int) = with(til) {
        if (it.isNotEmpty() && (this?.error != null || this?.isErrorEnabled == true)) {
            this?.error = null
            this?.isErrorEnabled = false
        }

        this?.counterMaxLength =
            if (thisApplyCharacterLimit.tag != null) 0 else limit
        // With limit 30, 29 characters hide the counter and 30 show it; a tagged field never shows
        // it.
        this?.isCounterEnabled = if (it.length < limit || thisApplyCharacterLimit.tag != null) false else true
    }
}
