/*
 * Suspends while the shared repository fetches the user's assets; any exception reaches the
 * caller.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Dorderio

internal suspend fun fetchUserAssetsForResume() {
    Dorderio.repository.fetchUserAssets()
}
