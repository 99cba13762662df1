/*
 * Predicate matching map entries whose Licenseable value has the same licenseId as the given item.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable

internal class LicenseMatch(private val licensedItem: Licenseable) : (Map.Entry<String, Licenseable>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Licenseable>) =
            it.value.licenseId == licensedItem.licenseId
}
