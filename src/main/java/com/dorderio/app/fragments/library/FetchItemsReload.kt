package com.dorderio.app.fragments.library

/**
 * Part of [BrandKitElementsWithPlaceholders.fetchItems].
 */
private suspend fun <T> BrandKitElementsWithPlaceholders<T>.reloadItems(refresh: Boolean) {
    // Delegates to the companion function, passing this fragment as the receiver.
    BrandKitElementsWithPlaceholders.reloadItems<T>(this@reloadItems, refresh)
}
