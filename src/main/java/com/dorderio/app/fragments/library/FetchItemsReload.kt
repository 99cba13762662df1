/*
 * Delegates the reload to BrandKitElementsWithPlaceholders.reloadItems, passing this instance and
 * the refresh flag unchanged.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

/**
 * Part of [BrandKitElementsWithPlaceholders.fetchItems].
 */
private suspend fun <T : BrandKitAsset> BrandKitElementsWithPlaceholders<T>.reloadItems(refresh: Boolean) {
    BrandKitElementsWithPlaceholders.reloadItems<T>(this@reloadItems, refresh)
}
