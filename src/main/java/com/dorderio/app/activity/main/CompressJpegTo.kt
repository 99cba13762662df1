package com.dorderio.app.activity.main

import android.graphics.Bitmap
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

/**
 * Quality 90 JPEG; the stream is always closed, also when compress throws.
 */
internal fun Bitmap.compressJpegTo(stream: FileOutputStream): Boolean {
    var thrown: Throwable? = null
    try {
        return compress(Bitmap.CompressFormat.JPEG, 90, stream)
    } catch (e: Throwable) {
        thrown = e
        throw e
    } finally {
        // A failure to close is only attached to an earlier failure, never thrown on its own
        try {
            stream.close()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // With no earlier failure a close error is dropped and the compress result is
            // returned.
            thrown?.addSuppressed(e)
        }
    }
}
