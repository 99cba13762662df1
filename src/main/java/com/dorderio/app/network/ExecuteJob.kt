/*
 * Finishes a download by choosing the files to present. If none remain it reports failure;
 * otherwise it notifies the user, and runs share post-processing when a share target is set.
 * Multi-file PDFs may first be grouped into a new project folder, whose id is stored per path in
 * userPrefs before folders are refreshed on the main dispatcher.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.mutex
import com.dorderio.core.base.editor
import com.dorderio.core.base.getObject
import com.dorderio.core.base.putObject
import com.dorderio.core.util.mainDispatcher
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.withContext

suspend fun executeJob(
    paths: List<String>?,
    download: OnDownload,
    context: Context,
    path: String,
    downloadId: Long?,
    userPrefs: SharedPreferences,
    url: String,
    requestId: String,
) {
    // Merging non-zip paths yields at most one path, dropped when its length is zero. Null paths
    // fall back to the zip contents or the single path. Any other list, even an empty one, is
    // copied unchanged.
    val pathsToShow = if (paths?.isNotEmpty() == true && download.shouldMerge && !download.isZip) {
        listOf(download.getPathsOfTransformedImages(context, paths)).filter { it.length > 0 }

    } else if (paths == null) {
        if (download.isZip) {
            download.extractZip(context, path, downloadId)
        } else {
            listOf(path)
        }
    } else {
        paths.toMutableList()
    }

    if (download.pdfOptions != null && download.format == Format.PDF) {
        // The PDF tools lock is only referenced here, not acquired
        mutex
    }

    if (pathsToShow.isEmpty()) {
        if (pathsToShow.isEmpty()) {
            withContext(mainDispatcher) {
                executeShow(context)
            }
        }
    } else {
        val sharing = download.shareTarget != null

        // Only multi-file PDFs in the PDF flavor while logged out get a folder, named by the
        // project title plus the current time; otherwise projectFolder is null.
        val projectFolder = if (download.format == Format.PDF && pathsToShow.size > 1 && isPdfFlavor && isNotLoggedIn) {
            Dorderio.repository.addFolder(
                "${download.project.title} ${
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        Locale.US
                    ).format(Calendar.getInstance().time)
                }"
            )?.also { folder ->
                val pdfPaths = userPrefs.getObject("prefsKeyPdfUrls", pdfUrlsReadToken())
                val editor = userPrefs.editor()

                // Inserting at index i puts the new paths ahead of the stored ones, in order:
                // stored [x] plus [a, b] gives [a, b, x].
                pathsToShow.forEachIndexed { i, path ->
                    pdfPaths.add(i, path)
                    editor.putLong("prefsKeyPdfFolderIdForPath_$path", folder.id)
                }

                editor.putObject("prefsKeyPdfUrls", pdfPaths, pdfUrlsWriteToken())
                editor.apply()

                withContext(mainDispatcher) {
                    updateProjectFolders()
                }
            }
        } else null

        withContext(mainDispatcher) {
            executeNotify(context, downloadId, url, path, pathsToShow, download, sharing, projectFolder)
        }

        if (sharing)
            download.onDownloadOfForSharePostProcess(context, url, pathsToShow)
    }

    // Both branches reach this line, so the share flag for this request is cleared even after a
    // failure report.
    userPrefs.edit().remove("prefsKeyShareAfterDownload_$requestId").apply()
}
