/*
 * Deferred callback that shows the keyboard for the given field through the activity reached from
 * the handler's context; it is skipped if any step yields null.
 */
package com.dorderio.app.utilities

import android.widget.EditText
import com.dorderio.core.base.getActivity
import kotlin.jvm.internal.Lambda

internal class MaoniLaidOutPost(val handler: MaoniHandler, val text: EditText) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        handler.contextRef?.get()?.getActivity()?.showKeyboard(text)
    }
}
