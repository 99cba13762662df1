/*
 * Function object returning the number of credits a licenseable requires.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

internal object RequiredCreditCount : (Licenseable) -> Int {
    override fun invoke(license: Licenseable): Int = license.requiredCredits
}
