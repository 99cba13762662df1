/*
 * Read-only accessor that returns whether a LayoutFormat is selectable; it has no matching setter.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat

internal object EnabledCategoriesSelectable {
    fun get(o: LayoutFormat) = o.isSelectable()
}
