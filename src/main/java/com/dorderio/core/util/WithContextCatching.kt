/*
 * Runs block in the given context and turns every failure except cancellation into a logged null.
 * Because of this, callers cannot tell a failure from a block that returned null.
 */
package com.dorderio.core.util

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun <R> CoroutineScope.withContextCatching(
    context: CoroutineContext,
    logLevel: Int,
    block: suspend CoroutineScope.() -> R
): R? {
    return withContext(context) {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so the caller's coroutine still stops on cancellation.
            throw e
        } catch (e: Throwable) {
            Logger2.logException(logLevel, e)
            null
        }
    }
}
