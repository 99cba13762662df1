package com.dorderio.core.base.recycler

import kotlinx.coroutines.sync.withLock

/**
 * Replaces the recycler's items with the placeholders loaded in the background, if there are any.
 */
suspend fun <T> Recycler<T>.recyclerNotifyDataSetChanged() {
    // A null placeholder list leaves the current items untouched.
    val list = recyclerAsyncPlaceholders() ?: return
    val mutex = stateMutex
    mutex.withLock {
        items.clear()
        items.addAll(list)
    }
    // Listeners are notified after the lock is released.
    onItemsChanged()
}
