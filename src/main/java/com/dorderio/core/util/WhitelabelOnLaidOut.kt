/*
 * Tints the given EditText with tintEditText, using the device accent color.
 */
package com.dorderio.core.util

import android.widget.EditText

internal object WhitelabelOnLaidOut : (EditText) -> Unit {

    override fun invoke(editText: EditText) {
        editText.tintEditText(useDeviceAccentColor = true)
    }

}
