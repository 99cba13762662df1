/*
 * Computes the recycler's placeholder items on the IO dispatcher, suspending the caller meanwhile.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.util.ioDispatcher

import kotlinx.coroutines.withContext

internal suspend fun <T> Recycler<T>.recyclerAsyncPlaceholders() = withContext(ioDispatcher) {
    placeholderItems()
}
