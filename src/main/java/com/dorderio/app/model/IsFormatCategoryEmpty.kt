/*
 * A predicate that is true when a format category has no items.
 */
package com.dorderio.app.model

internal val isFormatCategoryEmpty: (FormatCategory) -> Boolean = { fc ->
    fc.items.isEmpty()
}
