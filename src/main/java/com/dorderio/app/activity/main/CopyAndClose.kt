/*
 * Copies this stream into the output in 8192-byte chunks, returns the byte count, and always
 * closes the input.
 */
package com.dorderio.app.activity.main

import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

private suspend fun ByteArrayInputStream.copyAndClose(fos: OutputStream): Long {
    var error: Throwable? = null
    try {
        return copyTo(fos, 8192)
    } catch (e: Throwable) {
        // Remembered so a close failure is attached to it instead of replacing it.
        error = e
        throw e
    } finally {
        try {
            close()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failed close is only reported alongside a failed copy
            error?.addSuppressed(e)
        }
    }
}
