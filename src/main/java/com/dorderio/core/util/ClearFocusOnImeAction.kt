/*
 * Hides the keyboard through hideKeyboardFromView, clears the view's focus, then runs the optional
 * andDo callback.
 */
package com.dorderio.core.util

import android.widget.TextView
import com.dorderio.core.base.hideKeyboardFromView

internal class ClearFocusOnImeAction(private val view: TextView, private val andDo: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        view.hideKeyboardFromView(null)
        view.clearFocus()

        if (andDo != null)
            andDo.invoke()
    }
}
