/*
 * Same mapping as RequiredCreditCount: returns a licenseable's requiredCredits value.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

internal object RequiredCredits : (Licenseable) -> Int {
    override fun invoke(license: Licenseable): Int =
        license.requiredCredits
}
