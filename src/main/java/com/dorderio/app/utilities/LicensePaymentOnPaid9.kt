/*
 * Turns a brand kit asset into its id as a string.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BrandKitAsset

internal object LicensePaymentOnPaid9 : Function1<com.dorderio.app.model.BrandKitAsset, String> {
    override fun invoke(asset: BrandKitAsset) = asset.id.toString()
}
