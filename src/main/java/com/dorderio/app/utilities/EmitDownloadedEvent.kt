/*
 * Posts a finished cmdFileDownloaded event with no delay for a saved PDF, with FileAction.OPEN and
 * the file's path.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.NotificationService
import com.dorderio.core.base.resourceString
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import java.io.File

private fun emitDownloadedEvent(uri: String, pdfWithOptions: File) {
    // Progress is 0 even though finished is true. The notification id comes from
    // NotificationService for the URI, and the single path is serialized as a JSON string list.
    Event("cmdFileDownloaded",
    ConversionStatus(
        command = "cmdFileDownloaded",
        url = uri,
        notificationId = NotificationService.notificationId(uri),
        progress = 0,
        finished = true,
        message = "${resourceString(R.string.finished)}\n${pdfWithOptions.name}",
        fileAction = FileAction.OPEN,
        openPathsJson = toJson(FileListTypeToken(), listOf(pdfWithOptions.path)),
    )).postDelayed(0L)
}
