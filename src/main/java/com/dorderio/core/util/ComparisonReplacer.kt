/*
 * Passes the previous text from oldS and the new text to replace. When replace returns a different
 * non-null string, that string becomes the view's text. Empty text is skipped, and failures other
 * than cancellation are logged.
 */
package com.dorderio.core.util

import android.text.Editable
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class ComparisonReplacer(private val replace: (oldS: String, s: String) -> String?, val oldS: Ref.ObjectRef<String>, private val textView: TextView) : (Editable) -> Unit {
    override fun invoke(s: Editable) {
        val newS = s.toString()
        if (newS.isEmpty())
            return

        val replacement = replace(oldS.element, newS)
        if (replacement != null && newS != replacement) {
            try {
                textView.run {
                    // Read before the text is replaced so the cursor can be restored, clamped to
                    // the new length: position 7 on a 4-character result becomes 4.
                    val start = selectionStart

                    text = replacement
                    (this as? EditText)?.setSelection(start.coerceIn(0, replacement.length).coerceAtLeast(0))
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logException(6, e)
            }
        }
    }
}
