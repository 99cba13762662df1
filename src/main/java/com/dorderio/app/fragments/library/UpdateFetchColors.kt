/*
 * Fetches every colour asset of the brand kit in one unpaginated call. It records a failure in the
 * shared error flag, marks colours loaded, then hands the shared flags to checkLoaded.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Ref

class UpdateFetchColors(
    val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    val error: Ref.BooleanRef,
    val colorsLoaded: Ref.BooleanRef,
    val palettesLoaded: Ref.BooleanRef,
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder
) {
    suspend operator fun invoke() {
        val result2 = placeholders.repository.fetchAssetsWithoutPagination(placeholders.brandKitContext, BrandKitAssetType.COLOR, placeholders.requireActivity())

        if (!result2.success)
            error.element = true

        // Set even after a failed fetch, so failure still counts as finished.
        colorsLoaded.element = true

        BrandKitElementsWithPlaceholders.PalettesViewHolder.checkLoaded(colorsLoaded, palettesLoaded, error, holder, placeholders)
    }
}
