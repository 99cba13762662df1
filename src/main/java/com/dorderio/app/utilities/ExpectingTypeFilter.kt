/*
 * Predicate keeping brand kit assets whose kind parses, through BrandKitAssetType.parseType, to
 * the type fixed at construction.
 */
package com.dorderio.app.utilities

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset

class ExpectingTypeFilter(
    private val expectingType: BrandKitAssetType
) : (BrandKitAsset) -> Boolean {
    override fun invoke(asset: BrandKitAsset): Boolean =
        BrandKitAssetType.parseType(asset.kind) == expectingType
}
