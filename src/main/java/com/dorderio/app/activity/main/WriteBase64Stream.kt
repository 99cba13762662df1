package com.dorderio.app.activity.main

import com.dorderio.core.util.decodeBase64
import com.dorderio.app.utilities.useSuspending
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.OutputStream

/** Decodes [base64] and writes the bytes to [closeable], which must be an [OutputStream]. */
suspend fun writeBase64Stream(closeable: Closeable, base64: String) = closeable.useSuspending {

    // Shadows the Closeable with its OutputStream cast; a non-stream throws ClassCastException.
    @Suppress("NAME_SHADOWING")
    val it = it as OutputStream

    // The whole payload is decoded into memory before copying.
    val buffer = ByteArrayInputStream(base64.decodeBase64())

    buffer.useSuspending { input ->
        input.copyTo(it)
    }
}
