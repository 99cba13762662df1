/*
 * Ends an edit: optionally turns a blank field into a formatted zero, then clears its focus.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.formatInt
import com.dorderio.core.util.getTrimmedText
import kotlin.jvm.internal.Lambda

class DoOnChange(val defaultToZero: Boolean, val et: EditTextWithOnBack) : Lambda<Unit>(0), (() -> Unit) {
    override fun invoke() {
        // An empty field falls back to zero when requested
        if (defaultToZero && et.getTrimmedText().length == 0) {
            et.setText(formatInt(0))
        }
        // Posted, so focus is cleared after this callback returns.
        et.post { et.clearFocus() }
    }
}
