/*
 * Writes a bitmap into this stream as PNG or JPEG and returns the success flag from
 * Bitmap.compress.
 */
package com.dorderio.app.model

import android.graphics.Bitmap
import com.dorderio.app.utilities.useSuspending
import java.io.FileOutputStream

internal suspend fun FileOutputStream.compressBitmap(bitmap: Bitmap, png: Boolean): Boolean = useSuspending {
    // Quality 100 affects only JPEG, since PNG ignores it.
    bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
}
