package com.dorderio.core.util

import kotlin.jvm.internal.Ref

/** Passes the completion cause, or else the exception caught inside the block, to the handler, also when cancelled. */
internal class LaunchCatchingAllHandler(
    private val handler: ((Throwable?) -> Unit)?,
    private val caughtException: Ref.ObjectRef<Throwable?>
) : (Throwable?) -> Unit {
    /**
     * The handler gets null only when the block finished without any exception.
     */
    override fun invoke(e: Throwable?) {
        handler?.invoke(e ?: caughtException.element)
    }
}
