/*
 * Downloads a project's missing file into a folder. The target path must first resolve inside that
 * folder, and then the HTTP status decides what happens. On a 200 response the body is saved and
 * recorded, and the pages are filled. On 403 or any other status, the connection is handed to
 * manageConnection and a failure is shown through the callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.base.setString
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.manageConnection
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext

private fun isInsideFolder(folder: File, file: File): Boolean {
    val basePath = folder.canonicalFile.path
    // Appending the separator stops a sibling such as /docs2/a.pdf from counting as inside /docs.
    // A title such as ../x resolves above the folder and is rejected.
    val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
    return file.canonicalFile.path.startsWith(prefix)
}

internal suspend fun downloadMissingFileBlock(
    folder: File,
    project: Project,
    existingConnection: HttpURLConnection?,
    context: Context,
    callback: suspend (Project?) -> Unit
) {
    val file = File(folder, project.getTitle())
    if (!isInsideFolder(folder, file)) {
        reportDownloadFailure(existingConnection, context, project, callback)
        return
    }
    // A connection supplied by the caller is reused, so its response code is read without opening
    // a second request.
    val connection = existingConnection ?: (URL(project.url).openConnection() as HttpURLConnection)

    when (connection.responseCode) {
        HttpURLConnection.HTTP_OK -> {
            connection.copyResponseTo(FileOutputStream(file))

            // The saved path is stored under a key built from the project URL, before the
            // project's own path is updated.
            getUserPreferences().setString("prefsKeyPdfFilePathForUrl_" + project.url, file.path)
            project.setPassword("")
            project.setPath(file.path)
            fillPages(context, project, false, file) { handleDownloadedProject(context, callback, project, it) }
        }
        // A 403 failure is shown on mainDispatcher, while other codes call showDownloadFailure
        // directly.
        HttpURLConnection.HTTP_FORBIDDEN -> {
            connection.manageConnection()
            withContext(mainDispatcher) { showMissingFileFailure(context, callback) }
        }
        else -> {
            connection.manageConnection()
            showDownloadFailure(context, callback, project)
        }
    }
}
