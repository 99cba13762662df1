package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

/** Part of [BrandKitElementsWithPlaceholders.handleColorPicked]. */
internal suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.handleColorPickedFetchColor() =
    repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.COLOR, requireActivity()).data
