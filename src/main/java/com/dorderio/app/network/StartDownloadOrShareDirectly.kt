/*
 * Decides whether a request's exported files go to the system download manager or are shared
 * through an OnDownload stored as JSON in user preferences under a requestId-specific key. Returns
 * true when no OnDownload was loaded or its shareFiles call returned null.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.presentations.R
import com.dorderio.core.base.downloadManager
import java.io.File
import java.util.concurrent.CancellationException

suspend fun DownloadProjectService.startDownloadOrShareDirectlyAsync(
    requestId: String,
    files: List<File>?,
    uri: String,
    paths: List<String>,
    format: Format
): Boolean {
    val preferences = userPreferences
    val jsonOnDownload = "prefsKeyShareAfterDownload_$requestId"
    var onDownload = try {
        // A missing value or an empty JSON object is treated as no OnDownload.
        preferences.getString(jsonOnDownload, null).takeIf { it != null && it != "{}" }
            ?.let { fromJsonOrNull<OnDownload>(it, OnDownloadTypeToken(), "") }
    } catch (e: Throwable) {
        // Cancellation is rethrown so it propagates, while other read or parse errors are logged
        // and yield null.
        if (e is CancellationException) throw e

        Logger2.log(6, e)
        null
    }

    if (onDownload?.url == null) { // Without a destination URL the files go through the system download manager
        val manager = downloadManager
        // When files is null, the uri string is used as a single file path.
        val filesToDownload = files ?: listOf(File(uri))

        filesToDownload.forEach {
            OnDownload.enqueue(manager, it, com.dorderio.core.base.getString(R.string.export_as_s, format.name), format.mimeType)
        }
    }

    return onDownload?.let { onDownload.shareFiles(this, uri, uri, requestId, paths = paths, downloadId = 0L) } == null
}
