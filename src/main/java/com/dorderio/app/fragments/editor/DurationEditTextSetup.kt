/*
 * Installs DurationFormatter on an EditText through addTextReplacer; the object itself holds no
 * state.
 */
package com.dorderio.app.fragments.editor

import android.widget.EditText
import com.dorderio.core.util.addTextReplacer

data object DurationEditTextSetup : (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.addTextReplacer(DurationFormatter)
    }
}
