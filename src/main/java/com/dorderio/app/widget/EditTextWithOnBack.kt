/*
 * Text field that reports the back key to one listener while the soft keyboard is up, passing
 * itself and its trimmed text.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.view.TextInputEditText

class EditTextWithOnBack : TextInputEditText {
    private var onImeBackListener: OnImeBackListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Only key release notifies, so one back press calls the listener once; the event is still
     * dispatched, and that result is returned.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP)
            onImeBackListener?.onImeBack(this@EditTextWithOnBack, getTrimmedText())
        return dispatchKeyEvent(event)
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    fun setOnEditTextImeBackListener(listener: OnImeBackListener) {
        onImeBackListener = listener
    }

    interface OnImeBackListener {
        fun onImeBack(ctrl: EditTextWithOnBack?, text: String?)
    }
}
