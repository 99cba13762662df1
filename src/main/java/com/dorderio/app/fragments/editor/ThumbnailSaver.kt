/*
 * Writes a bitmap as lossless PNG into a file stream, marks the item on success, and closes the
 * stream whatever happens.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import com.dorderio.app.model.EditorElement
import java.io.Closeable
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

suspend fun saveThumbnailPng(
    closeable: Closeable,
    bitmap: Bitmap,
    item: EditorElement
) {
    var error: Throwable? = null
    try {
        // A stream that isn't a FileOutputStream fails the cast, and that error is rethrown after
        // closing.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, closeable as FileOutputStream))
            item.thumbUrl = "<data>"
    } catch (t: Throwable) {
        error = t
        throw t
    } finally {
        // A failure while closing is only kept as suppressed when writing already failed
        try {
            closeable.close()
        } catch (e: CancellationException) {
            // Cancellation raised by close is rethrown rather than suppressed.
            throw e
        } catch (t: Throwable) {
            error?.addSuppressed(t)
        }
    }
}
