package com.dorderio.core.util

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/** Passes the completion cause, or else the exception caught inside the block, to the handler unless cancelled. */
internal class LaunchCatchingHandler(
    private val handler: ((Throwable?) -> Unit)?,
    private val caughtException: Ref.ObjectRef<Throwable?>
) : (Throwable?) -> Unit {
    /**
     * A non-null cause means the job failed or was cancelled; null means normal completion,
     * possibly after a swallowed exception.
     */
    override fun invoke(e: Throwable?) {
        // Cancelled jobs never reach the handler.
        if (e !is CancellationException)
            handler?.invoke(e ?: caughtException.element)
    }
}
