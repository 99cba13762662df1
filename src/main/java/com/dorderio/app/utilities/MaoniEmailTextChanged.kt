/*
 * Text-watcher callback that ignores all four arguments and clears any error on the handler's
 * email field, if present.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.clearError
import kotlin.jvm.internal.Lambda

internal class MaoniEmailTextChanged(val handler: MaoniHandler) : Lambda<Unit>(4), (CharSequence?, Int, Int, Int) -> Unit {
    override fun invoke(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        handler.emailField?.clearError()
    }
}
