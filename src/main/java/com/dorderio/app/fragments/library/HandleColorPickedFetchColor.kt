package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

/** Part of [BrandKitElementsWithPlaceholders.handleColorPicked]. */
private suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.handleColorPickedFetchColor() =
    repository.fetchAssetsWithoutPagination(context, BrandKitAssetType.COLOR, activity).data
