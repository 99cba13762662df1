package com.dorderio.app.fragments

import kotlinx.coroutines.delay

/**
 * Waits briefly before applying the search text, so that fast typing only triggers one refresh.
 */
internal suspend fun Team.searchDebounced(s: CharSequence) {
    // If this coroutine is cancelled during the delay, the search text is never applied.
    delay(500)
    searchText = s.toString().trim()

    // When an upgrade is required the list is filtered from cache instead of refreshed.
    if (isUpgradeRequired())
        refreshFromCache()
    else
        refresh()
}
