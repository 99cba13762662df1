package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

/**
 * Focuses [view] and brings up the soft keyboard for it. The request is posted to the view, so it
 * also works for a view that was just laid out or attached.
 */
fun Context?.showKeyboard(view: View?) {
    view ?: return
    val imm = (this ?: view.context)?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return

    view.requestFocus()
    view.post {
        view.requestFocus()
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun Fragment?.showKeyboard(view: View?) = this?.context.showKeyboard(view)

@JvmName("showKeyboardIn")
fun showKeyboard(context: Context?, view: View?) = context.showKeyboard(view)
