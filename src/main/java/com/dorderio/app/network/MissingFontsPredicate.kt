/*
 * Accepts an entry when its key, cast to String, matches no pair's second element; empty fonts
 * accept every entry.
 */
package com.dorderio.app.network

class MissingFontsPredicate(
    private val fonts: Map<Pair<String, String>, String>
) {
    operator fun invoke(it: Map.Entry<*, *>): Boolean {
        val fontFamily = it.key as String
        return fonts.isEmpty() || fonts.keys.none { (_, family) -> family == fontFamily }
    }
}
