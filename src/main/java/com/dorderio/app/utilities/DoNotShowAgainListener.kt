/*
 * Checkbox task that saves the checked state under its key in userPreferences.
 */
package com.dorderio.app.utilities

import com.dorderio.core.base.setBoolean

class DoNotShowAgainListener(private val key: String) : Task<Boolean> {
    override fun invoke(isChecked: Boolean) {
        userPreferences.setBoolean(key, isChecked)
    }
}
