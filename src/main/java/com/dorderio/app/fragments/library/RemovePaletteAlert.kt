/*
 * Builds the palette removal confirmation dialog. The positive button runs RemovePaletteClick with
 * the same five values, and the negative button runs RemovePaletteCancel.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BrandKitAsset
import org.jetbrains.anko.AlertBuilder

class RemovePaletteAlert(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    val endpoint: String,
    val palette: BrandKitPalette,
    val context: BrandKitContext
) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(p1: AlertBuilder<*>) {
        // The constructor values pass unchanged to the click handler, which needs all of them to
        // send the delete.
        p1.positiveButton(com.stripe.android.R.string.remove, RemovePaletteClick(holder, placeholders, endpoint, palette, context))
        p1.negativeButton(android.R.string.cancel, RemovePaletteCancel)
    }
}
