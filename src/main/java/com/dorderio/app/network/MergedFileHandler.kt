/*
 * Finishes a merge by handling the merged PDF. A null file shows a failure notification with a
 * contact action and stops there. Otherwise, on the IO dispatcher, the file is registered as a
 * completed download and opened as a Project. Then a cmdFileDownloaded event carrying the file
 * path is sent, and the notification keyed by the project list's string is hidden along with the
 * foreground state.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R

import java.io.File

import kotlinx.coroutines.withContext

/**
 * Handles the merged PDF once merging finishes.
 *
 * Reports a failure when there is no merged file, otherwise registers the file
 * as a download and sends the completion event.
 */
class MergedFileHandler(
    private val projects: List<Project>,
    private val service: PdfMergeService,
    private val intent: Intent,
    private val prefs: SharedPreferences
) {
    suspend operator fun invoke(mergedFile: File?) {
        if (mergedFile == null) {
            // projects.first() needs a non-empty list; an empty one throws here.
            service.showFailure(
                intent = intent,
                uri = projects.first().id,
                text = getString(R.string.failed_to_process_s, "PDF"),
                action = FileAction.CONTACT
            )
            return
        }

        val mergeProject = withContext(ioDispatcher) {
            OnDownload.addCompletedDownload(service, mergedFile, title = getTextResource(R.string.merge_pdfs), mime = "application/pdf")
            Project.fromPath(mergedFile.path, service, prefs).id
        }

        val event = ConversionStatus(
            cmd = "cmdFileDownloaded",
            id = projects.toString(),
            progress = 0,
            maxProgress = 100,
            canceled = false,
            success = true,
            message = "${getTextResource(R.string.finished)}\n${mergedFile.name}",
            primaryAction = FileAction.OPEN,
            path = toJson(FilePathListTypeToken(), listOf(mergedFile.path))
        )
        // The event id and the hidden notification id both use projects.toString(), the same key
        // MergeFailureNotifier updates.
        Event("cmdFileDownloaded", event).send(0L)
        service.hideNotification(projects.toString(), stopForeground = true)
    }
}
