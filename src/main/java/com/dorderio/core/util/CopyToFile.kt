package com.dorderio.core.util

import java.io.Closeable
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException

// A failure while closing is only attached to a failed copy; after a successful copy it is ignored
internal fun InputStream.copyStreamTo(output: Closeable?): Long {
    var error: Throwable? = null
    try {
        // output must be a FileOutputStream; any other non-null type throws a ClassCastException,
        // and null throws too.
        return copyTo(output as FileOutputStream, 8192)
    } catch (e: Throwable) {
        error = e
        throw e
    } finally {
        if (output != null) {
            try {
                output.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // error is null after a successful copy, so a failure on close is ignored then.
                error?.addSuppressed(e)
            }
        }
    }
}
