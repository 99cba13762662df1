/*
 * Runs block and returns null on success or the caught throwable; cancellation is rethrown
 * instead.
 */
package com.dorderio.core.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runAsyncBlock(block: suspend () -> Any?): Throwable? = try {
    block()
    null
} catch (e: Throwable) {
    if (e is CancellationException) throw e
    e
}
