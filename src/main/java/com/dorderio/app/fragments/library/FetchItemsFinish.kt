/*
 * Ends a fetch by stopping refreshing, then calls showError(false) only when userVisible is true.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

/**
 * Part of [BrandKitElementsWithPlaceholders.fetchItems].
 */
private suspend fun <T : BrandKitAsset> BrandKitElementsWithPlaceholders<T>.finishFetchItems() {
    stopRefreshing()

    if (userVisible)
        showError(false)
}
