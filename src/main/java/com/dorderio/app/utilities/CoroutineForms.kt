package com.dorderio.app.utilities

import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Runs [block] in [context] and returns its result; a failure is logged and gives null
 * (cancellation is passed on).
 */
suspend fun <T> tryWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T?): T? =
    try {
        withContext(context, block)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(6, t)
        null
    }
