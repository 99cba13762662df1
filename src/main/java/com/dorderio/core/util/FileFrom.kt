/*
 * Turns a Uri into a local File plus an optional alternate extension. Only the first matching
 * route of two is tried: an HTTP download through the shared client when a heavy-processing
 * callback is given and the Uri is a URL, otherwise a device-path lookup through externalMedia
 * unless only content URIs are allowed. If that route fails or finds nothing, the content stream
 * is copied into a temp folder. Cancellation is always rethrown, and callbacks run on
 * UiDispatcher. fetchFileFromIntent wraps this and flags files used in place outside the app's
 * folders.
 */
package com.dorderio.core.util

import com.dorderio.app.utilities.useSuspending
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

internal suspend fun Context.fileFrom(
    uri: Uri?,
    onHeavyProcessing: (Context.(Call) -> Unit)? = null,
    onExtensionFound: (Context.(String) -> Unit)? = null,
    useContentUriOnly: Boolean = false,
    downloadFolder: File? = null,
    tempContentUriFolder: File = cacheDir,
    onDocumentNameFound: (Context.(String) -> Unit)? = null,
    overwriteExistingFile: Boolean = false,
    intent: Intent? = null
): Pair<File?, String?> = withContext(Dispatchers.IO) {
    // A null Uri gives (null, null) without any I/O.
    if (uri == null)
        return@withContext null to null

    // Only the device-path route sets this, and the value carries into the content-copy result if
    // that route then finds no file.
    var alternativeExtension: String? = null

    when {
        onHeavyProcessing != null && uri.toString().isUrl && client != null -> {
            // The extension is the text after the last dot of the URL, so a URL ending in "a.pdf"
            // gives "pdf"; with no dot the empty string becomes null and the callback is skipped.
            if (onExtensionFound != null) uri.toString().substringAfterLast('.', "").nullIfEmpty()?.let {
                val extension = it.normalizeExtension()
                withContext(UiDispatcher) { onExtensionFound(this@fileFrom, extension) }
            }

            val httpRequestBuilder = Request.Builder().apply { url(uri.toString()) }
            val call = client!!.newCall(httpRequestBuilder.build())

            try {
                val folder = downloadFolder ?: com.dorderio.core.base.filesDir
                // Everything before the last '/' becomes one flat folder name because separators
                // are replaced by '_'; this acts as a per-URL cache location.
                val subFolder = File(folder, (if (downloadFolder != null) uri.toString().normalizedUrl else uri.toString()).substringBeforeLast('/').replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_')).apply { mkdirs() }
                val file = File(subFolder, uri.toString().stripQueryAndPath().replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '_'))

                // An existing file is reused, so no request is made and onHeavyProcessing is not
                // called.
                if (!file.exists()) {
                    // The callback gets the Call before it executes.
                    withContext(UiDispatcher) { onHeavyProcessing(this@fileFrom, call) }

                    try {
                        call.execute().use { response ->
                            if (!response.isSuccessful) throw IOException("Unexpected response $response")
                            response.body!!.byteStream().use { iS ->
                                FileOutputStream(file).use { oS ->
                                    iS.copyTo(oS)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // A partial download is deleted so the exists check does not treat it as
                        // complete next time; rethrowing sends control to the outer catch.
                        file.delete()
                        throw t
                    }
                }

                return@withContext file to alternativeExtension
            } catch (t: Throwable) {
                // Other errors are only logged, and control falls through to the content copy
                // after the when.
                if (t is CancellationException) throw t
                logThrowable(5, t) // Use contentUri fallback
            }
        }

        !useContentUriOnly -> try {
            val path = externalMedia(uri, this@fileFrom, intoTempFile = true).first
            // An empty pathFile counts as not found.
            val file = path.pathFile.takeIf { it.isNotEmpty() }?.let { File(it) }
            alternativeExtension = path.alternatePath

            if (file != null && file.exists()) {
                // The alternate path is preferred for the extension when present.
                if (onExtensionFound != null) (alternativeExtension ?: path.pathFile).substringAfterLast('.', "").nullIfEmpty()?.let {
                    val extension = it.normalizeExtension()
                    withContext(UiDispatcher) { onExtensionFound(this@fileFrom, extension) }
                }

                return@withContext file to alternativeExtension
            }

            logWarning("Wrong file path or does not exist: ${path.pathFile}")
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(5, t) // Use contentUri fallback
        }

        else -> Unit
    }

    val folder = tempContentUriFolder

    try {
        folder.mkdirs()

        val documentFile = DocumentFile.fromSingleUri(this@fileFrom, uri)
        // Without a DocumentFile name, the last path segment of the document path or Uri string is
        // used.
        val documentName = documentFile?.name ?: run {
            val filePath = if (DocumentsContract.isDocumentUri(this@fileFrom, uri))
                getFilePathFromDocument(uri)
            else
                uri.toString()

            filePath.substringAfterLast(File.separatorChar)
        }

        if (onDocumentNameFound != null) withContext(UiDispatcher) { onDocumentNameFound(this@fileFrom, documentName) }
        if (onExtensionFound != null) documentName.substringAfterLast('.', "").nullIfEmpty()?.let {
            val extension = it.normalizeExtension()
            withContext(UiDispatcher) { onExtensionFound(this@fileFrom, extension) }
        }

        // Replacing both separators keeps the name a single entry inside folder.
        val fileName = documentName.replace(File.separatorChar, '_').replace('/', '_').replace(File.pathSeparatorChar, '_')
        var file = File(folder, fileName)

        // A null resolver or stream yields (null, null).
        contentResolver?.openInputStream(uri)?.useSuspending { iS ->
            if (overwriteExistingFile || !file.exists() || file.length() != documentFile?.length()) {
                // Keep a different existing file and copy next to it instead
                if (!overwriteExistingFile && file.exists())
                    // A copy is skipped when a same-named file of equal length exists. If an
                    // existing 10-byte "a.pdf" meets a 12-byte document, the copy goes to "<uri
                    // hash>_a.pdf" instead, and that name is rewritten on each such call.
                    file = File(folder, "${uri.hashCode()}_$fileName")

                FileOutputStream(file).use { oS ->
                    iS.copyTo(oS)
                }
            }

            file to alternativeExtension
        } ?: (null to null)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // Any other failure is reported with the Uri and intent, and the result is (null, null).
        Exception("Unable to open file $uri, intent $intent", t).report()
        null to null
    }
}

/**
 * The document of [intent] (or [uri]) as a local file ([fileFrom]: downloaded, found on the device
 * or copied into [tempContentUriFolder]) and the place it came from (its path for a file, else its
 * address), the key a re-import of the same document is recognised by. [onInaccessible] runs when
 * the result is the user's own file outside the app's folders (it was used in place, not copied,
 * so the caller must not delete it).
 */
suspend fun fetchFileFromIntent(
    context: Context,
    intent: Intent?,
    uri: Uri?,
    tempContentUriFolder: File,
    useContentUriOnly: Boolean,
    overwriteExistingFile: Boolean,
    onDocumentNameFound: (Context.(String) -> Unit)?,
    onExtensionFound: (Context.(String) -> Unit)?,
    downloadFolder: File?,
    onInaccessible: () -> Unit
): Pair<File?, String?> {
    // An explicit uri wins over the intent's data.
    val source = uri ?: intent?.data ?: return null to null
    // The empty lambda enables the download route whenever a client exists, and the alternate
    // extension is discarded.
    val (file, _) = context.fileFrom(
        source, {}, onExtensionFound, useContentUriOnly, downloadFolder, tempContentUriFolder,
        onDocumentNameFound, overwriteExistingFile, intent
    )
    // Unavailable folders drop out through listOfNotNull.
    val appFolders = listOfNotNull(context.filesDir, context.cacheDir, context.externalCacheDir, context.getExternalFilesDir(null), tempContentUriFolder, downloadFolder)
    // Only file-scheme sources are checked, by path prefix against each app folder.
    if (file != null && source.scheme == "file" && appFolders.none { file.path.startsWith(it.path) })
        onInaccessible()
    // The key is the path for file Uris and the full Uri string otherwise.
    return file to (if (source.scheme == "file") source.path else source.toString())
}
