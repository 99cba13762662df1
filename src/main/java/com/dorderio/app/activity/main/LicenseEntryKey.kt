/*
 * Extracts the String key from a map entry of Licenseable items.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable

internal object LicenseEntryKey : (Map.Entry<String, Licenseable>) -> String {
    override fun invoke(it: Map.Entry<String, Licenseable>) = it.key
}
