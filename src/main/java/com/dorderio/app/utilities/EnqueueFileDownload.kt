/*
 * Builds a DownloadManager request for the normalized URL, titled with the given name or one
 * derived from the URI path, and saved under that title in the public Downloads directory. It
 * enqueues the request while holding OnDownload.mutex and returns the download id. If the caller
 * says no monitor service is running, it then starts DownloadMonitorService for that id on the
 * main dispatcher.
 */
package com.dorderio.app.utilities

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.dorderio.app.network.OnDownload
import com.dorderio.core.base.downloadManager
import com.dorderio.core.base.getString
import com.dorderio.core.base.textResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.normalizedUrl
import com.dorderio.core.util.stripQueryAndPath
import com.dorderio.core.util.withContextCatching
import com.dorderio.presentations.R
import kotlinx.coroutines.sync.withLock

suspend fun enqueueFileDownload(
    url: String,
    name: String?,
    monitorServiceAlreadyRunning: Boolean,
    context: Context
): Long {
    val uri = Uri.parse(url.normalizedUrl)
    // Throws if the parsed URI has no path.
    val path = uri.path!!
    val title = name ?: path.stripQueryAndPath

    val req = DownloadManager.Request(uri).apply {
        setDescription("${getString(R.string.s_download, R.string.app_name_full.textResource)}")
        setTitle(title)
        allowScanningByMediaScanner()
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title)
    }

    // Enqueueing is serialized with any other code that holds the same shared mutex.
    val downloadId = OnDownload.mutex.withLock {
        downloadManager(context).enqueue(req)
    }

    Logger2.debug("Downloading file $downloadId to $title")

    if (!monitorServiceAlreadyRunning) {
        withContextCatching(mainDispatcher) {
            context.startDownloadMonitorService(downloadId)
        }
    }

    return downloadId
}
