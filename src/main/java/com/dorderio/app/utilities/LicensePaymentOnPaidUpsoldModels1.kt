/*
 * A predicate that keeps only licenseables flagged for a business upsell.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable

internal class LicensePaymentOnPaidUpsoldModels1(
) : Function1<com.dorderio.app.model.Licenseable, Boolean> {
    override fun invoke(licenseable: Licenseable): Boolean = licenseable.businessUpsell
}
