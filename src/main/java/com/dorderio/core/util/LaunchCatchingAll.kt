/*
 * Launches block so that its failures are logged and kept in a shared ref instead of reaching the
 * scope. On completion, handler receives the cause, or else the kept failure, and it runs on
 * cancellation too.
 */
package com.dorderio.core.util

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchCatchingAll(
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
            caughtException.element = e
        }
    }.apply {
        // On a normal finish the cause is null, so handler gets the kept failure, or null if there
        // was none.
        invokeOnCompletion(LaunchCatchingAllHandler(handler, caughtException))
    }
}
