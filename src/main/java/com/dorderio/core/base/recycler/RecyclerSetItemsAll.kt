package com.dorderio.core.base.recycler

import com.dorderio.core.base.dpToPx

import kotlinx.coroutines.sync.withLock

/**
 * Replaces the recycler's items with [items], then scrolls to a pending position if there is one.
 */
suspend inline fun <T> Recycler<T>.recyclerSetItemsAll(items: Collection<T>) {
    val mutex = stateMutex

    // Clearing the stale flag and swapping the items happen under one lock.
    mutex.withLock {
        setItemsStale(false)
        this.items.clear()
        this.items.addAll(items)
    }

    onItemsChanged()
    // A position of -1 means nothing is pending; it is reset after use so the scroll happens once.
    if (pendingScrollPosition > -1 && !isScrollSuppressed()) {
        // Scrolls with a 16 dp offset converted to pixels.
        scrollToPosition(pendingScrollPosition, dpToPx(16).toInt())
        pendingScrollPosition = -1
    }
}
