/*
 * Fetches all palette assets without paging and records a failed fetch in the shared error flag.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Ref

internal suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.load(
    error: Ref.BooleanRef,
    palettesLoaded: Ref.BooleanRef,
    colorsLoaded: Ref.BooleanRef,
    vh: BrandKitElementsWithPlaceholders.PalettesViewHolder
) {
    if (!repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.PALETTE, requireActivity()).success)
        error.element = true

    // Set even when the fetch fails, so checkCompletion can still show placeholders once colours
    // are loaded.
    palettesLoaded.element = true
    checkCompletion(error, palettesLoaded, colorsLoaded, vh)
}
