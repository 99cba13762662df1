/*
 * Handles confirmation of a palette removal. It marks the palette row as loading, logs an
 * analytics event, then runs RemovePaletteRequest inside the fragment's lifecycleScope through
 * launchOnMain.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.launchOnMain

class RemovePaletteClick(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    val endpoint: String,
    val palette: BrandKitPalette,
    val context: BrandKitContext
) : Function1<DialogInterface, Unit> {
    override fun invoke(p1: DialogInterface) {
        // Set before the coroutine starts so the row shows progress at once; RemovePaletteRequest
        // clears it again if the delete fails.
        holder.setLoading(true, false)
        Analytics.logEvent("Remove library palette", true, true)
        placeholders.lifecycleScope.launchOnMain {
            RemovePaletteRequest(placeholders, endpoint, palette, context, holder).invoke()
        }
    }
}
