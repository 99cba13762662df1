/*
 * Deletes a color on the server, then from local state. It shows loading and records an analytics
 * event, then sends a DELETE for the color's id. When the delete is accepted, the color is dropped
 * from the palette's colors, or from the context's cache when there is no palette, and the holder
 * refreshes. Any other status shows an error and hides loading.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.colorsCache
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_NO_CONTENT

internal class BrandKitElementsWithPlaceholdersPalettesViewHolderRemoveColor(
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val thisRemove: BrandKitColor,
    private val fragment: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    private val palette: BrandKitPalette?
) {

    suspend operator fun invoke() {
        holder.showLoading(true, false)
        Analytics.track("Remove library ${thisRemove.name}", true, true)
        val w = fragment.repository.request("${holder.endpoint}/${thisRemove.id}", baseUrl = ServerConfig.apiUrl(), method = MethodType.DELETE)

        // 404 is treated like 204, so a color already gone on the server is still removed locally.
        if (w.status == HTTP_NO_CONTENT || w.status == HTTP_NOT_FOUND) {
            val colors = palette?.colors ?: colorsCache(fragment.brandKitContext)
            // When neither list exists nothing is removed, but the refresh still runs.
            colors?.remove(thisRemove)
            holder.refresh()
        } else {
            fragment.showError(false)
            holder.showLoading(false, false)
        }
    }
}
