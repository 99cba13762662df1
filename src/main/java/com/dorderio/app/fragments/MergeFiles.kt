/*
 * Resolves each selected URI into a local file in the PDF folder, posting read progress as a
 * ConversionStatus, then merges the collected files through the toolbar activity. The first URI
 * that yields no file stops the loop and leaves a failure status instead of merging. A missing
 * activity, PDF folder or toolbar activity ends the call without any status.
 */
package com.dorderio.app.fragments

import android.net.Uri
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.getPdfFolder
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.mergePdfsOrImages
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.ioDispatcher
import com.dorderio.presentations.R
import java.io.File
import kotlinx.coroutines.withContext

internal suspend fun ConvertFiles.mergeFiles(event: Event) {
    val pdfFolder = withContext(ioDispatcher) { activity?.getPdfFolder() } ?: return
    // Unchecked cast, so the event payload must hold a list of URIs.
    val uris = event.payload as List<Uri>

    val userPrefs = getUserPreferences()

    // Keyed by file, so two URIs that resolve to the same file keep only one entry.
    val files = mutableMapOf<File, String?>()
    var errorPath: Uri? = null

    for (uri in uris) {
        // Restarts for every URI, so the percentage counts name callbacks for this URI only: with
        // 4 URIs, its first callback gives 1*100/4 = 25.
        var readProgress = 0
        val p = activity?.fileFrom(uri, intent = null, downloadFolder = pdfFolder, overwriteExistingFile = true, onDocumentNameFound = { name ->
            updateStatus(
                ConversionStatus(
                    "cmdPdfMergeProgress", uri.toString(), 0, ++readProgress * 100 / uris.size, false, false,
                    formatString(R.string.trying_to_read_s, name) + "\n" + PdfConvertService.Action.MERGE_PDF.title
                )
            )
        }, tempContentUriFolder = pdfFolder) ?: return

        val file = p.first
        val ext = p.second

        if (file == null) {
            errorPath = uri
            break
        }

        files[file] = ext
    }

    if (errorPath != null) {
        val errorStatus = ConversionStatus(
            "cmdPdfMergeFail",
            errorPath.toString(),
            0,
            0,
            true,
            false,
            formatString(R.string.failed_to_process_s, "PDF") + "\n" + getTextResource(R.string.the_selected_file_seems_to_be_missing)
        )

        updateStatus(errorStatus)

        return
    }

    // Clears the progress status before the merge starts.
    updateStatus(null)

    val a = toolbarActivity ?: return

    // The lambda gets the path that failed to merge and posts a failure status for it.
    a.mergePdfsOrImages(userPrefs, files, screenName) { path ->
        val errorStatus = ConversionStatus(
            "cmdPdfMergeFail",
            path,
            0,
            0,
            true,
            false,
            formatString(R.string.failed_to_process_s, "PDF") + "\n" + getTextResource(R.string.please_select_a_ttf_file).replace("TTF", "PDF")
        )

        updateStatus(errorStatus)
    }
}
