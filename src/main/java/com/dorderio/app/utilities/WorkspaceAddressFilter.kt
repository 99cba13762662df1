package com.dorderio.app.utilities

import android.text.InputFilter
import android.text.Spanned

/**
 * The input filter of the workspace-address field (a subdomain of the server's host): typed or
 * pasted text keeps only lower-case letters, digits and hyphens (upper case is lowered). The name
 * is the one the workspace screen uses; it has nothing to do with the model's StandardFormatCategory.
 */
class StandardFormatCategory : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder(end - start)
        for (i in start until end) {
            val c = source[i].lowercaseChar()
            if (c in 'a'..'z' || c in '0'..'9' || c == '-') kept.append(c)
        }
        // null keeps the source as it is
        return if (kept.length == end - start && source.subSequence(start, end).toString() == kept.toString()) null else kept
    }
}
