package com.dorderio.app.utilities

import com.dorderio.app.model.LayoutFormat

/**
 * The order of the formats matching a size (getFormatsMatchingSize; callers take the first):
 * catalogue formats that carry an id come before custom ones and ones without an id (empty or
 * "0"); otherwise the list order stays (the sort is stable).
 */
object FormatMatchOrder {
    private fun rank(format: LayoutFormat): Int = when {
        format.isCustom -> 2
        format.id.isEmpty() || format.id == "0" -> 1
        else -> 0
    }

    fun compare(a: LayoutFormat, b: LayoutFormat): Int = rank(a).compareTo(rank(b))
}
