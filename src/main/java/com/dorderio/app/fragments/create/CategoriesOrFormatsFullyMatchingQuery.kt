/*
 * Predicate that keeps a category when its own name, or any of its formats' names, matches the
 * query through Create.isNameMatch.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.FormatCategory

internal class CategoriesOrFormatsFullyMatchingQuery(private val query: String) : (FormatCategory) -> Boolean {
    override fun invoke(it: FormatCategory): Boolean {
        return (Create.isNameMatch(it, query) || it.formats.any { Create.isNameMatch(it, query) })
    }
}
