/*
 * Creates a color by posting its JSON to the holder's endpoint. A non-null reply becomes the
 * stored color and is put first in the palette's colors, or in the context's list when there is no
 * palette. The holder is then refreshed. A null reply shows an error and hides loading instead.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.getBrandKitList as colorsCache
import com.dorderio.app.utilities.jsonRequestBody
import org.json.JSONObject

internal class BrandKitElementsWithPlaceholdersPalettesViewHolderAddColor(
    private val fragment: BrandKitElementsWithPlaceholders<BrandKitAsset>,
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val newColor: BrandKitColor,
    private val palette: BrandKitPalette?
) {
    suspend operator fun invoke() {
        val w = fragment.repository.request(holder.endpoint, jsonRequestBody(newColor.toJson()), ServerConfig.apiUrl())

        val sv = w.result
        if (sv != null) {
            // The reply must be a JSONObject; the cast throws otherwise.
            val new = BrandKitColor(sv as JSONObject)
            new.defaultSize = true
            // Without a palette the parent id is 0.
            new.parentId = palette?.id ?: 0L
            (palette?.colors ?: colorsCache(fragment.brandKitContext))?.add(0, new)
            // Refreshes even if neither list existed and nothing was added.
            holder.refresh()
        } else {
            fragment.showError(false)
            holder.showLoading(false, false)
        }
    }
}
