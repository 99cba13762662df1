/*
 * Get and set pair for a LayoutFormat's enabled flag, passing straight through to isEnabled and
 * setEnabled.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat

internal object EnabledCategoriesEnabled {
    fun get(o: LayoutFormat) = o.isEnabled()

    fun set(o: LayoutFormat, value: Boolean) {
        o.setEnabled(value)
    }
}
