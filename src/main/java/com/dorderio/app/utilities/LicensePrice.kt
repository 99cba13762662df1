/*
 * Function object returning a licenseable's price, usable as a (Licenseable) -> Double.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

internal object LicensePrice : (Licenseable) -> Double {
    override fun invoke(license: Licenseable): Double =
        license.price
}
