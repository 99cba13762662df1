/*
 * Converts a brand-kit asset through its own toLicenseable conversion, then sets the resulting
 * Licenseable's asset back to that source asset.
 */
package com.dorderio.app.domain

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Licenseable

internal object LicensedAssetToLicenseable : Function1<BrandKitAsset, Licenseable> {
    override operator fun invoke(licensedAsset: BrandKitAsset): Licenseable {
        return licensedAsset.toLicenseable().apply {
            asset = licensedAsset
        }
    }
}
