/*
 * Writes a bitmap to the stream, as JPEG for JPG and PNG for any other format, then recycles it.
 */
package com.dorderio.app.network

import android.graphics.Bitmap
import com.dorderio.app.utilities.useSuspending
import java.io.OutputStream

internal suspend fun renderBitmapToStream(stream: OutputStream, wholeWebViewBitmap: Bitmap, format: Format, quality: String) {
    stream.useSuspending {
        val compressFormat: Bitmap.CompressFormat = if (format == Format.JPG) Bitmap.CompressFormat.JPEG
        else Bitmap.CompressFormat.PNG

        wholeWebViewBitmap.compress(compressFormat, quality.toIntOrNull()!!, it)
        // Recycling frees the pixels, so callers must not reuse the bitmap.
        wholeWebViewBitmap.recycle()
    }
}
