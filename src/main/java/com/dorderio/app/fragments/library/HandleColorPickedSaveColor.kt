/*
 * Saves a picked colour int as a new brand kit colour and links it to a placeholder key. The int
 * becomes a colour string, sent as JSON to the COLOR endpoint for the current context. Any reply
 * that is not a JSONObject ends the refresh and shows the error.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.getBrandKitList
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.util.toHexColor as toColorString
import org.json.JSONObject

/**
 * Part of [BrandKitElementsWithPlaceholders.handleColorPicked].
 */
internal suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.handleColorPickedSaveColor(key: String, color: Int) {
    val asset = BrandKitColor().apply { value = color.toColorString() }
    val json = repository.request(BrandKitAssetType.COLOR.buildEndpoint(brandKitContext.isCompany), asset.toJson().toJsonBody(), ServerConfig.apiUrl()).result as? JSONObject
    if (json != null) {
        // The server's copy carries the id the placeholder links; it joins the brand kit colours.
        val added = BrandKitColor(json)
        // Inserted at index 0 so it leads the list; skipped when the context has no list.
        getBrandKitList(brandKitContext)?.add(0, added)
        updateOrAdd(added, key)
    } else {
        onRefreshFinished()
        showError(true)
    }
}
