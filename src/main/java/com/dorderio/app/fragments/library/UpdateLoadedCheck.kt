/*
 * Runs checkLoaded as a suspending step, passing on the shared colour, palette and error flags and
 * the holder unchanged.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Ref

class UpdateLoadedCheck(
    val colorsLoaded: Ref.BooleanRef,
    val palettesLoaded: Ref.BooleanRef,
    val error: Ref.BooleanRef,
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>
) {
    suspend operator fun invoke() {
        BrandKitElementsWithPlaceholders.PalettesViewHolder.checkLoaded(colorsLoaded, palettesLoaded, error, holder, placeholders)
    }
}
