/*
 * Copies Uri content into a local file. copyUriToFile picks a path in numbered temp subfolders
 * that is free or already holds a matching file, copies the stream there, returns that file with
 * the caller's second pair value, and closes the stream in every case.
 */
package com.dorderio.core.util

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException

/**
 * Copies file at this Uri to target file.
 */
suspend fun Uri.copyToFileIfNew(context: Context, file: File, document: DocumentFile? = null) {
    val finalDoc = document ?: DocumentFile.fromSingleUri(context, this)
    // A null stream from the resolver ends the call silently, with nothing copied.
    val opStream = context.contentResolver.openInputStream(this) ?: return
    opStream.copyWithSize(file, this, finalDoc)
}

internal suspend inline fun copyUriToFile(
    stream: InputStream,
    document: DocumentFile?,
    overwriteExistingFile: Boolean,
    file: Pair<File, String?>,
    tempContentUriFolder: File,
    name: String,
    uri: Uri
): Pair<File?, String?> {
    var errorInputStream: Throwable? = null

    try {
        val size = document?.length() ?: stream.available().toLong()

        var i = 0
        var localFile = file.first

        // Moves on to a numbered subfolder while the existing file there doesn't match the document
        while (!overwriteExistingFile && localFile.exists() &&
            (localFile.length() != size || document == null || localFile.lastModified() != document.lastModified())
        )
            // E.g. a mismatched file at file.first leads to folder 1, then folder 2; a null
            // document never matches, so only a missing file ends the loop.
            localFile = File(File(tempContentUriFolder, "${++i}").apply { mkdirs() }, name)

        copyToFileIfNew(localFile, document, size, uri, stream)

        return localFile to file.second
    } catch (t: Throwable) {
        // Recorded so that a failure from close can be suppressed onto it.
        errorInputStream = t
        throw t
    } finally {
        try {
            stream.close()
        } catch (e: CancellationException) {
            throw e
        } catch (closeError: Throwable) {
            errorInputStream?.addSuppressed(closeError)
        }
    }
}
