/*
 * Adapts a one-argument replace to the two-argument form and ignores the previous text.
 */
package com.dorderio.core.util

internal class TextReplacer(private val replace: (String) -> String?) : (String, String) -> String? {
    override fun invoke(p1: String, p2: String): String? = replace(p2)
}
