/*
 * Saves this stream's bytes to the cache file, replacing any earlier contents, by passing a new
 * FileOutputStream to copyStream within useSuspending.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.useSuspending
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

internal suspend fun InputStream.cacheStream(cache: File) = useSuspending { bis ->
    bis.copyStream(FileOutputStream(cache))
}
