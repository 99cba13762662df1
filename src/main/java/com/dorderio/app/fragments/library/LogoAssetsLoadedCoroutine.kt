/*
 * Fetches all folder assets for the brand kit context in one unpaged request and returns only the
 * response's data.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

private class LogoAssetsLoadedCoroutine(private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>) {

    suspend fun get() =
        placeholders.repository.fetchAssetsWithoutPagination(placeholders.brandKitContext, BrandKitAssetType.FOLDER, placeholders.requireActivity()).data

}
