package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

/** Part of [BrandKitElementsWithPlaceholders.handleColorPicked]. */
internal suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.handleColorPickedFetchContent() =
    repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.CONTENT, requireActivity()).data
