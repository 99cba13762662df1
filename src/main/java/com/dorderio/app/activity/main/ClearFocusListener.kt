/*
 * When the IME back event fires, the given field loses focus; a null field is ignored.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.EditTextWithOnBack

class ClearFocusListener : EditTextWithOnBack.OnImeBackListener {
    override fun onImeBack(ctrl: EditTextWithOnBack?, text: String?) {
        ctrl?.clearFocus()
    }
}
