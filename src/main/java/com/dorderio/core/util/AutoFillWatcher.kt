/*
 * Watches autoFillView until the user types target's first character into an empty field. It then
 * types the rest of target one character at a time and fills each paired TextView in order.
 * nextAutoFill takes one queued entry at a time. Entries flagged true with non-empty text are
 * typed through AppendCharacter, whose completion calls nextAutoFill again; all others are
 * appended at once, and the method recurses. Once the queue is empty, it restores touch focus on
 * the views, moves focus, and runs onComplete.
 */
package com.dorderio.core.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.dorderio.core.base.hideKeyboardFromView
import com.dorderio.core.base.runAfter
import java.util.ArrayDeque

class AutoFillWatcher(private val pairs: Array<Pair<Pair<TextView, CharSequence>, Boolean>>, private val target: CharSequence, private val autoFillView: TextView, private val onComplete: (() -> Unit)?) : TextWatcher {

    /**
     * Trimmed text from before the latest change, set in beforeTextChanged; the trigger fires only
     * when it is empty.
     */
    private var previousText: CharSequence = ""

    private val pending = ArrayDeque(pairs.asList())

    fun nextAutoFill() {
        if (pending.isNotEmpty()) {
            val (pair, rtlText) = pending.remove()
            val (editText, text) = pair

            editText.setFocusableFromTouch(false)
            editText.editableText.clear()

            if (rtlText && text.isNotEmpty()) {
                // Types the text one character at a time before moving on
                editText.clearFocus()
                20L runAfter AppendCharacter(editText.editableText, text, 0) { nextAutoFill() }
            } else {
                editText.editableText.append(text)
                nextAutoFill()
            }
        } else {
            autoFillView.setFocusableFromTouch(true)

            if (pairs.isEmpty())
                autoFillView.requestFocus()
            else {
                pairs.forEach { (it, _) -> it.first.setFocusableFromTouch(true) }
                pairs.last().first.first.requestFocus()
                autoFillView.removeTextChangedListener(this)
            }

            onComplete?.invoke()
        }
    }

    override fun afterTextChanged(changed: Editable) {
        val updated = changed.toString().trim()

        // Example: with target "Hello" and an empty field, typing "h" matches case-insensitively,
        // so "ello" is typed starting at index 1; a one-character target skips typing.
        if (previousText.isEmpty() && updated.length == 1 && updated.equals(target.subSequence(0, 1).toString(), true)) {
            autoFillView.hideKeyboardFromView(null)
            autoFillView.setFocusableFromTouch(false)
            autoFillView.removeTextChangedListener(this)

            if (target.length > 1) {
                20L runAfter AppendCharacter(changed, target, 1) { nextAutoFill() }
            } else {
                nextAutoFill()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        previousText = s.trim()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
}
