/*
 * Text-change callback that calls clearError on the comment field on every change, even when the
 * Editable is null.
 */
package com.dorderio.app.utilities

import android.text.Editable
import android.widget.EditText
import com.dorderio.core.util.clearError
import kotlin.jvm.internal.Lambda

internal class MaoniCommentTextChanged(val etComment: EditText) : Lambda<Unit>(1), (Editable?) -> Unit {
    override fun invoke(p1: Editable?) {
        etComment.clearError()
    }
}
