package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.network.MethodType

/**
 * Part of [BrandKitElementsWithPlaceholders.handleColorPicked].
 */
private suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.handleColorPickedRequest(
    endpoint: String,
    params: okhttp3.RequestBody,
    asset: BrandKitColor,
    clone: BrandKitColor,
    key: String
) {
    // Local color changes only after the server accepts the change, keeping both in step.
    if (repository.request(endpoint, params, context.serverConfig.token, mType = MethodType.PATCH).ok != null) {
        asset.color = clone.color
        updateAsset(asset, key)
    } else {
        // On failure, progress is hidden first so the error is not shown under a spinner.
        hideProgress()
        showError(true)
    }
}
