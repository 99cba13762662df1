/*
 * Puts format categories with no items after those that have items.
 */
package com.dorderio.app.model

class EmptyFormatsLastComparator<T> : Comparator<FormatCategory> {
    override fun compare(a: FormatCategory, b: FormatCategory): Int =
        compareValues(if (a.items.isEmpty()) 1 else 0, if (b.items.isEmpty()) 1 else 0)
}
