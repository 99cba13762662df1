/*
 * Sends a DELETE for one palette and applies the result. On a 204 or 404 it drops the palette from
 * the context's list, posts a palette-updated event and rebinds the holder. Any other code shows
 * an error and clears the loading state set by the click handler.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.getBrandKitPalettes
import com.dorderio.app.network.MethodType
import java.net.HttpURLConnection

class RemovePaletteRequest(
    val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    val endpoint: String,
    val palette: BrandKitPalette,
    val context: BrandKitContext,
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder
) {
    suspend operator fun invoke() {
        // The path is the endpoint plus the palette id, so endpoint "palettes" and id 7 give
        // "palettes/7".
        val result = placeholders.repository.request("$endpoint/${palette.id}", baseUrl = ServerConfig.apiUrl(), method = MethodType.DELETE)
        // A palette that is already gone on the server counts as removed
        if (result.code == HttpURLConnection.HTTP_NO_CONTENT || result.code == HttpURLConnection.HTTP_NOT_FOUND) {
            // When the context has no palette list, the safe call skips removal, but the event and
            // rebind still run.
            context.getBrandKitPalettes()?.remove(palette)
            Event("cmdBrandKitPaletteUpdated", item = palette, boolean = true).postDelayed(0L)
            holder.bind()
        } else {
            placeholders.showError(false)
            holder.setLoading(false, false)
        }
    }
}
