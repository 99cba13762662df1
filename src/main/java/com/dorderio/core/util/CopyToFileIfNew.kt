package com.dorderio.core.util

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Copies this stream of provided size and modified date to target file, unless a same or newer file already exists.
 */
suspend fun InputStream.copyToFileIfNew(file: File, document: DocumentFile?, size: Long, uri: Uri) {
    // A positive modified date from the document makes the check compare timestamps; otherwise an
    // existing file is kept only when its length equals size.
    if (file.exists() && if (document != null && document.lastModified() > 0L) file.lastModified() >= document.lastModified() else file.length() == size) {
        Logger2.d("Skipped copying $uri to ${file.path}, same or newer file already exists")
        return
    }

    // Deleting first means createNewFile always starts from an empty file.
    file.delete()
    file.createNewFile()
    val stream = FileOutputStream(file)
    withContext(ioDispatcher) {
        copyStreamTo(stream)
    }
    // Stamping the document's date on the copy lets the timestamp check skip it on the next call.
    if (document != null && document.lastModified() > 0L) file.setLastModified(document.lastModified())
    Logger2.d("Copied $uri to ${file.path}")
}
