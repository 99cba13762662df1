/*
 * Copies this stream into the given file output in DEFAULT_BUFFER_SIZE chunks, inside
 * out.useSuspending.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.useSuspending
import java.io.FileOutputStream
import java.io.InputStream

internal suspend fun InputStream.copyStream(out: FileOutputStream) = out.useSuspending {
    copyTo(it, DEFAULT_BUFFER_SIZE)
}
