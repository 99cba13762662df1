package com.dorderio.core.util

import com.dorderio.app.utilities.useSuspending
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import kotlin.jvm.internal.Ref

/**
 * Decodes this stream into [bitmap] and closes it. Sets [exifLost] when a bitmap was decoded.
 */
@Suppress("BlockingMethodInNonBlockingContext")
suspend fun InputStream.decodeBitmapInto(bitmap: Ref.ObjectRef<Bitmap?>, exifLost: Ref.BooleanRef) {
    useSuspending {
        bitmap.element = BitmapFactory.decodeStream(it)

        // A decoded bitmap carries no EXIF data, so the flag is set only on success; a null result
        // leaves it untouched.
        if (bitmap.element != null)
            exifLost.element = true
    }
}
