/*
 * Copies this closeable into the cache file; the receiver must be an InputStream or the cast
 * throws.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.useSuspending
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

internal suspend fun Closeable?.createAudioCopy(cache: File) = useSuspending {
    FileOutputStream(cache).createAudioCopyStream(it as InputStream)
}
