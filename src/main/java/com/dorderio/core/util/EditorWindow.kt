package com.dorderio.core.util

import android.app.Activity
import android.view.View
import android.view.WindowManager

/**
 * Sets the window up for an editor screen before its content is created: the keyboard pans the
 * content instead of resizing it (the state the editor returns to whenever a picker closes).
 */
fun Activity.prepareWindow() {
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
}

object ViewHelpers {
    /** Makes an editing canvas take focus when touched, so fields that were being typed in let go. */
    fun setUp(view: View) {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
    }
}
