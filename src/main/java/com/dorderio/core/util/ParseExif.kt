package com.dorderio.core.util

import com.dorderio.app.utilities.useSuspending
import java.io.InputStream
import java.text.ParseException
import kotlin.jvm.internal.Ref

/**
 * Reads EXIF data into the [image] using the data from this stream, then closes the stream.
 *
 * @return the [ParseException] reported by [ImageProvider.readExifData], if any
 */
@Suppress("BlockingMethodInNonBlockingContext")
suspend fun InputStream.parseExifInto(image: Ref.ObjectRef<Any?>): ParseException? {
    return useSuspending {
        // Throws if image.element is null or not ImageMetadata, so the caller must set it before
        // calling.
        ImageProvider.readExifData(image.element!! as ImageProvider.Companion.ImageMetadata, it, true)
    }
}
