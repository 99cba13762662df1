/*
 * Reads cachedItems on the IO dispatcher, then applies them and calls onCacheApplied, in that
 * order.
 */
package com.dorderio.core.base.recycler

import kotlinx.coroutines.withContext

import com.dorderio.core.util.ioDispatcher

/** Show cache results once ready. */
internal suspend fun <T> Recycler<T>.recyclerSetItemsCache() {
    val cache = withContext(ioDispatcher) { cachedItems }
    applyCachedItems(cache)
    onCacheApplied()
}
