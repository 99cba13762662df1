package com.dorderio.app.activity.main

import android.graphics.Bitmap
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

fun compressCanvasPreview(
    fos: FileOutputStream?,
    canvasBitmap: Bitmap
): Boolean {
    var error: Throwable? = null
    try {
        // Quality 90 of 100 is used; compress returns false if encoding fails.
        return canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
    } catch (e: Throwable) {
        // Kept so a close failure can be added to it as suppressed.
        error = e
        throw e
    } finally {
        // A failure while closing is only attached to an earlier failure, never thrown on its own
        if (fos != null) {
            try {
                fos.close()
            } catch (e: CancellationException) {
                // Cancellation during close is rethrown instead of being suppressed.
                throw e
            } catch (e: Throwable) {
                error?.addSuppressed(e)
            }
        }
    }
}
