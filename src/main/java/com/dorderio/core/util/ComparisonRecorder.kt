/*
 * Saves the current text into the shared oldS holder, which ComparisonReplacer reads as the
 * previous text.
 */
package com.dorderio.core.util

import kotlin.jvm.internal.Ref

internal class ComparisonRecorder(val oldS: Ref.ObjectRef<String>) : (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(s: CharSequence, start: Int, before: Int, count: Int) {
        oldS.element = s.toString()
    }
}
