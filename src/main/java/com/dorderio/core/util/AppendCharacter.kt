/*
 * Appends the character of target at index to editable, then schedules itself through runAfter for
 * the next index; after the last character it runs andDo, if given.
 */
package com.dorderio.core.util

import android.text.Editable
import com.dorderio.core.base.runAfter

internal class AppendCharacter(private val editable: Editable, private val target: CharSequence, private val index: Int, private val andDo: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        editable.append(target[index])

        val nextIndex = index + 1

        if (nextIndex < target.length)
            20L runAfter AppendCharacter(editable, target, nextIndex, andDo)
        else
            andDo?.invoke()
    }
}
