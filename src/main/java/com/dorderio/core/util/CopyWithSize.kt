/*
 * Copies this stream into a file on the IO dispatcher, taking the size from the document or from
 * available(), and closes the stream afterwards.
 */
package com.dorderio.core.util

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

/**
 * Copies this stream to provided file.
 */
suspend fun InputStream.copyWithSize(file: File, uri: Uri, document: DocumentFile?) = withContext(ioDispatcher) {
    use {
        val size = document?.length() ?: it.available().toLong()

        withContext(ioDispatcher) {
            it.copyToFileIfNew(file, document, size, uri)
        }
    }
}
