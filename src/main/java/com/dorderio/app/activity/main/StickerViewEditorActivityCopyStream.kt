/*
 * Copies the byte stream into this file in 8192-byte buffers, returning the byte count.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.useSuspending
import java.io.ByteArrayInputStream
import java.io.FileOutputStream

internal suspend fun FileOutputStream.copyStream(stream: ByteArrayInputStream): Long =
    useSuspending { stream.copyTo(it, 8192) }
