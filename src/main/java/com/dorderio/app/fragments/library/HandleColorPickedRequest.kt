/*
 * Sends a PATCH to the given endpoint and applies the outcome. A non-null result copies the
 * clone's colour onto the asset and stores it under the key. Otherwise the refresh ends and
 * showError(true) runs.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.network.MethodType

/**
 * Part of [BrandKitElementsWithPlaceholders.handleColorPicked].
 */
internal suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.handleColorPickedRequest(
    endpoint: String,
    params: okhttp3.RequestBody,
    asset: BrandKitColor,
    clone: BrandKitColor,
    key: String
) {
    if (repository.request(endpoint, params, ServerConfig.apiUrl(), method = MethodType.PATCH).result != null) {
        asset.color = clone.color
        updateOrAdd(asset, key)
    } else {
        onRefreshFinished()
        showError(true)
    }
}
