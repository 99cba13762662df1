package com.dorderio.app.utilities

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import java.io.File

/**
 * Posts a finished download event whose data is the file path as a one-element JSON list, which an
 * OPEN action can use.
 */
private fun emitDownloadedEvent(uri: String, pdfWithOptions: File) {
    Event("cmdFileDownloaded",
    ConversionStatus(
        id = "cmdFileDownloaded",
        invokedByView = uri,
        progress = 0,
        maxProgress = 100,
        success = false,
        done = true,
        message = "${resourceString(R.string.finished)}\n${pdfWithOptions.name}",
        action = FileAction.OPEN,
        data = FileListTypeToken().toJson(listOf(pdfWithOptions.path)),
    )).postDelayed(0L)
}
