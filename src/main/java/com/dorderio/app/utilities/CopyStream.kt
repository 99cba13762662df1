/*
 * Copies this input stream into a file output stream with the default buffer size, inside
 * useSuspending.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.useSuspending
import java.io.FileOutputStream
import java.io.InputStream

internal suspend fun InputStream.copyStream(out: FileOutputStream) = useSuspending { it.copyTo(out, bufferSize = DEFAULT_BUFFER_SIZE) }
