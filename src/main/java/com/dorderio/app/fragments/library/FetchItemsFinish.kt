package com.dorderio.app.fragments.library

/**
 * Part of [BrandKitElementsWithPlaceholders.fetchItems].
 */
private suspend fun <T> BrandKitElementsWithPlaceholders<T>.finishFetchItems() {
    hideProgress()

    // The error view is only refreshed while the fragment is visible to the user.
    if (userVisible)
        showError(false)
}
