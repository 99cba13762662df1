package com.dorderio.core.util

import java.io.Closeable
import java.io.FileInputStream
import java.util.concurrent.CancellationException

private fun Closeable.readExifData(image: ImageProvider.Companion.ImageMetadata) {
    var error: Throwable? = null
    try {
        // parseExif reports failure as a returned throwable, so it is thrown here to be closed
        // over like any other error.
        ImageProvider.readExifData(image, this as FileInputStream, false)?.let { e -> throw e }
    } catch (e: Throwable) {
        error = e
        throw e
    } finally {
        // Failures while closing are only kept as suppressed exceptions of an earlier failure
        try {
            close()
        } catch (e: CancellationException) {
            // A cancellation during close always propagates, even replacing an earlier error.
            throw e
        } catch (e: Throwable) {
            error?.addSuppressed(e)
        }
    }
}
