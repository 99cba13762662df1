package com.dorderio.app.utilities

import android.graphics.Bitmap
import java.io.Closeable
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

/**
 * Only works on a FileOutputStream receiver; any other Closeable throws, but the stream is still
 * closed in finally.
 */
fun Closeable.compressBitmapToJpeg(bitmap: Bitmap): Boolean {
    var failure: Throwable? = null
    try {
        return (this as FileOutputStream).let { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        }
    } catch (e: Throwable) {
        // Kept so that an error from close() can be attached to it as suppressed.
        failure = e
        throw e
    } finally {
        // An error while closing is only kept as suppressed on a compression failure, otherwise it is ignored
        try {
            close()
        } catch (e: CancellationException) {
            // Cancellation from close() is rethrown rather than swallowed.
            throw e
        } catch (e: Throwable) {
            failure?.addSuppressed(e)
        }
    }
}
