/*
 * Turns a batch of picked files into projects and passes them to mergePdfs. Each PDF records its
 * original external path and optional folder id in one shared preferences editor. Its remote id is
 * also added to the stored URL list. The first non-PDF file stops the whole call, which then
 * returns false. Only after every file is accepted are the list and the editor applied. A folder
 * refresh event and the merge come after that.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.deleteIfInTempFolderSuspending
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import com.dorderio.app.model.Event

suspend fun <T : ToolbarActivity> T.mergePdfsOrImages(
    userPrefs: SharedPreferences,
    filesAndInaccessibleExternalPaths: Map<File, String?>,
    from: String,
    onInvalidFormat: (String) -> Unit = PdfToolsMergeInvalidFormat(this)
) = coroutineScope {
    val userPrefsEditor = Prefs.edit(userPrefs)
    // The timestamped folder is created only for the PDF flavor when not logged in. Otherwise the
    // folder is null and projects get folder id 0.
    val folder = if (isPdfFlavor && isNotLoggedIn) {
        withContextCatching(ioDispatcher) {
            Dorderio.repository.addFolder(
                "PDF " + SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.US
                ).format(Calendar.getInstance().time)
            )
        }
    } else
        null

    val allPdfUrls = Prefs.getList<String>(userPrefs, "prefsKeyPdfUrls")
    // Insertion index for new ids. For a stored list [x] and files a and b, the list becomes [a,
    // b, x]. Ids already present stay where they are.
    var i = 0

    val projects = filesAndInaccessibleExternalPaths.map { (file, originalPath) ->
        try {
            originalPath?.let { userPrefsEditor.putString("prefsKeyOriginalPathForPath_${file.path}", it) }

            if (file.extension == "pdf") {
                file.path.let { filePath ->
                    file.name.let { fileName ->
                        (folder?.id ?: 0L).let { folderId ->
                            folder?.let {
                                userPrefsEditor.putLong("prefsKeyPdfFolderIdForPath_$filePath", it.id)
                            }

                            Project.createFromNameAndEncodedId(filePath, userPrefs, fileName, filePath, originalPath, folderId)
                        }
                    }.also { project ->
                        if (!allPdfUrls.contains(project.remoteId))
                            allPdfUrls.add(i++, project.remoteId)
                    }
                }
            } else {
                onInvalidFormat(file.path)
                file.deleteIfInTempFolderSuspending()

                // Returns false from the whole function. Only this file is deleted, and the editor
                // is never applied.
                return@coroutineScope false
            }
        } catch (e: CancellationException) {
            // Deletes the temporary copy before rethrowing, so cancellation still propagates.
            file.deleteIfInTempFolderSuspending()

            throw e
        }
    }

    // apply is called on the value that withContext returns.
    withContext(ioDispatcher) {
        Prefs.put("prefsKeyPdfUrls", allPdfUrls, userPrefsEditor)
    }.apply()

    if (folder != null)
        Event("cmdUpdateProjectFolders").postDelayed(0L)

    progressDialog?.setProgressMessage(R.string.processing)

    // The value from mergePdfs becomes this function's result.
    mergePdfs(projects, from)
}
