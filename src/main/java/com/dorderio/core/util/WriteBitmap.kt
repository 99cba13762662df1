package com.dorderio.core.util

import com.dorderio.app.utilities.useSuspending
import android.graphics.Bitmap
import java.io.FileOutputStream

/**
 * Writes [bitmap] to this stream at quality 100, as PNG if [png] is `true` or as JPEG otherwise, then closes the stream.
 *
 * @return the result of [Bitmap.compress]
 */
@Suppress("BlockingMethodInNonBlockingContext")
suspend fun FileOutputStream.writeBitmap(bitmap: Bitmap, png: Boolean): Boolean {
    val compressed = useSuspending {
        // Quality 100 is ignored for PNG, which is lossless; for JPEG it means the least
        // compression.
        bitmap.compress(if (png)Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
    }

    return compressed
}
