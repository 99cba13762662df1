/*
 * Builds a predicate asking each format whether it is usable in the given category.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat

fun usableFilter(category: FormatCategory): (LayoutFormat) -> Boolean = {
    it.isUsable(category, false)
}
