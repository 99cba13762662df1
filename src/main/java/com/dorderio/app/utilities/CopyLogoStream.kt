package com.dorderio.app.utilities

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

/**
 * Copies the data from the supplied [bis] into the [fos] and closes it.
 * An error while closing is only attached as suppressed to an error thrown while copying.
 *
 * @return The number of bytes copied.
 */
private fun <T: Closeable?> copyLogoStream(bis: ByteArrayInputStream, fos: T): Long {
    var error: Throwable? = null
    try {
        // The cast throws ClassCastException for any other Closeable, and that error is still
        // recorded and rethrown after closing.
        return bis.copyTo(fos as FileOutputStream)
    } catch (e: Throwable) {
        error = e
        throw e
    } finally {
        val closeError = try {
            fos?.close()
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e
        }
        // With no copy error, a close failure is dropped and the byte count still returned.
        if (closeError != null) error?.addSuppressed(closeError)
    }
}
