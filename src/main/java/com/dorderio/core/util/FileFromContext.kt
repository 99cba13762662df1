package com.dorderio.core.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import com.dorderio.presentations.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call

/**
 * Copies the document of [intent] (a web address is downloaded, a media or content URI copied)
 * into [output] and hands the copy to [callback] on the main thread, with the path it came from
 * when that is a file outside the app's own folders (else null). [onInitFiles] gets the
 * document's name first and [onInitCall] the download call while a web address downloads (to cancel
 * it). A failure gives a null file; unless [silent] it is also told with a toast.
 */
fun Context.fileFrom(
    intent: Intent,
    output: File,
    silent: Boolean,
    onInitFiles: (String) -> Unit,
    onInitCall: (Call) -> Unit,
    callback: (file: File?, inaccessibleExternalPath: String?) -> Unit
) {
    lifecycleScope.launchOnMain {
        val uri = intent.uri
        val externalPath = uri?.takeIf { it.scheme == ContentResolver.SCHEME_FILE }?.path
            ?.takeIf { path -> listOf(filesDir, cacheDir).none { path.startsWith(it.path) } }

        val (found, _) = fileFrom(
            uri,
            onHeavyProcessing = { call -> onInitCall(call) },
            tempContentUriFolder = output.parentFile ?: cacheDir,
            onDocumentNameFound = { name -> onInitFiles(name) },
            overwriteExistingFile = true,
            intent = intent
        )

        val file = if (found == null || found == output) found else withContext(Dispatchers.IO) {
            try {
                found.copyTo(output, overwrite = true)
            } catch (e: IOException) {
                logException(6, e)
                null
            }
        }

        if (file == null && !silent)
            toast(R.string.the_selected_file_seems_to_be_missing)

        callback(file, externalPath?.takeIf { file != null })
    }
}
