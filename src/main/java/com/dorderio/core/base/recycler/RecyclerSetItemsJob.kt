package com.dorderio.core.base.recycler

import android.view.View

import kotlinx.coroutines.sync.withLock

/**
 * Fills an empty recycler with the provisional items, if there are any, hides the progress view and then loads the
 * cached items.
 */
private suspend fun <T> Recycler<T>.recyclerSetItemsJob() {
    // Provisional items never replace items that are already shown.
    if (items.isEmpty()) {
        placeholderItems()?.let { provisionalItems ->
            val mutex = stateMutex
            // The list is swapped under the items mutex so other locked writers never see it half
            // filled.
            mutex.withLock {
                items.clear()
                items.addAll(provisionalItems)
            }
            // Called outside the lock so listeners never run while the mutex is held.
            onItemsChanged()
        }
    }

    progressView()?.visibility = View.GONE
    setCacheLoading(true)

    recyclerSetItemsCache()
}
