package com.dorderio.app.utilities

import kotlinx.coroutines.coroutineScope
import java.io.Closeable
import kotlin.coroutines.cancellation.CancellationException

/**
 * Closes the receiver after a suspending block, even when it is null-safe or the block throws.
 * Cancellation while closing is rethrown.
 */
suspend inline fun <T : Closeable?, R> T.useSuspending(noinline block: suspend (T) -> R): R = coroutineScope {
    var exception: Throwable? = null
    try {
        block(this@useSuspending)
    } catch (e: Throwable) {
        exception = e
        throw e
    } finally {
        val closeable = this@useSuspending
        if (closeable != null) {
            // A failure to close is attached to the block's exception, or thrown if the block succeeded
            val closeResult = try {
                Result.success(closeable.close())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // If the block succeeded, there is nothing to attach the close failure to, so it is
            // thrown.
            closeResult.exceptionOrNull()?.let {
                val blockException = exception
                if (blockException != null) blockException.addSuppressed(it) else throw it
            }
        }
    }
}
