package com.dorderio.core.util

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * Runs [onAction] when the keyboard's action key (done, go, search, send, next) or Enter is pressed
 * in [view]; its result tells whether the key press was handled.
 */
class ImeActionListener(private val view: TextView, private val onAction: () -> Boolean) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (v != null && v !== view)
            return false

        val isAction = when (actionId) {
            EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH,
            EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_NEXT -> true
            else -> event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
        }

        return isAction && onAction()
    }
}
