package com.dorderio.app.fragments

/**
 * True only for a zero-length string; whitespace-only strings count as non-empty.
 */
object StringIsEmpty : (String) -> Boolean {
    override fun invoke(s: String) = s.isEmpty()
}
