/*
 * Launches block so that its failures are logged and kept in a shared ref instead of reaching the
 * scope. On completion, handler receives the cause, or else the kept failure, but it is skipped on
 * cancellation.
 */
package com.dorderio.core.util

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchCatching(
    logLevel: Int,
    handler: ((Throwable?) -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
): Job {
    val caughtException = Ref.ObjectRef<Throwable?>()

    return launch {
        try {
            block()
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e

            Logger2.logException(logLevel, e)
            // Stored so the completion handler can report it, because the job itself completes
            // normally.
            caughtException.element = e
        }
    }.apply {
        invokeOnCompletion(LaunchCatchingHandler(handler, caughtException))
    }
}
