/*
 * Callback that shows the soft keyboard for the given EditText inside the sign-in host activity.
 */
package com.dorderio.app

import android.widget.EditText
import com.dorderio.app.utilities.showKeyboard

internal class ShowEditTextKeyboard(
    private val signIn: SignIn,
    private val editText: EditText
) : () -> Unit {
    override fun invoke() {
        showKeyboard(signIn.hostActivity, editText)
    }
}
