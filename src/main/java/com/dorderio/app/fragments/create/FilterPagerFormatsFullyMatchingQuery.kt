/*
 * A predicate that accepts a format only when its name equals the query, ignoring case.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat

internal class FilterPagerFormatsFullyMatchingQuery(private val query: String) : (LayoutFormat) -> Boolean {
    override fun invoke(format: LayoutFormat): Boolean = format.name.equals(query, ignoreCase = true)
}
