package com.dorderio.app.utilities

import android.widget.EditText
import com.dorderio.core.base.runDelayed
import kotlin.jvm.internal.Lambda

internal class MaoniLaidOut(val handler: MaoniHandler) : Lambda<Unit>(1), (EditText) -> Unit {
    override fun invoke(text: EditText) {
        // Runs shortly after the field has been laid out
        runDelayed(100L, MaoniLaidOutPost(handler, text))
    }
}
