/*
 * Converts a BrandKitAsset into a Licenseable and stores the source asset on the result's asset
 * property.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Licenseable

internal object LicensedAssetToLicenseable : (BrandKitAsset) -> Licenseable {
    override fun invoke(licensedAsset: BrandKitAsset): Licenseable =
        licensedAsset.toLicenseable().apply { asset = licensedAsset }
}
