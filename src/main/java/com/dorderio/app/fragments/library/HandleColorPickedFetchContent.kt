package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

/** Part of [BrandKitElementsWithPlaceholders.handleColorPicked]. */
private suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.handleColorPickedFetchContent() =
    repository.fetchAssetsWithoutPagination(context, BrandKitAssetType.CONTENT, activity).data
