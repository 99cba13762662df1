package com.dorderio.core.util

import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.InputStream

/*
 * Document ids of the storage access framework ("type:id", e.g. "image:42" or
 * "primary:Download/a.pdf"), and other call forms of the file helpers.
 */

// A URI that is no document (a media store or file manager URI, as pickers hand them) has no document id: "".
private fun documentIdParts(uri: Uri): List<String> =
    (try { DocumentsContract.getDocumentId(uri) } catch (e: IllegalArgumentException) { "" }).split(":", limit = 2)

/** The type part of the document id of [uri] ("image", "video", "audio", "document", "primary" ...). */
fun getMediaType(uri: Uri): String = documentIdParts(uri).first()

/** The part of the document id of [uri] after its type: a media id, or a path on the volume. */
fun getFilePathFromDocument(uri: Uri): String = documentIdParts(uri).let { if (it.size > 1) it[1] else it[0] }

/** See File.isInTempFolder. */
fun isInTempFolder(file: File, rootDirectory: String?): Boolean = file.isInTempFolder(rootDirectory)

/** See InputStream.copyToFileIfNew. */
suspend fun copyToFileIfNew(file: File, document: DocumentFile?, size: Long, uri: Uri, stream: InputStream) =
    stream.copyToFileIfNew(file, document, size, uri)
