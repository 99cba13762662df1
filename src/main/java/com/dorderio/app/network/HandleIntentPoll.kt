/*
 * Handles one start command of the download monitor service. It may first restart a download from
 * a retry URL. It then does exactly one of four things: cancel a download, poll a download's
 * progress, retry from the URL, or stop the service. Each of these ends with a main-thread call
 * that is given startId.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.utilities.startRetryDownload
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.withContextCatching
import kotlinx.coroutines.withContext

suspend fun DownloadMonitorService.handleIntentPoll(
    retryUrl: String?,
    originalDownloadId: Long,
    autoRetryAttempt: Int,
    retryName: String?,
    intent: Intent,
    startId: Int
) {
    // Start the download retry
    val downloadId = if (retryUrl != null) {
        // The old download's notification is hidden before its retry starts, so the two are not
        // shown at once.
        if (originalDownloadId > -1)
            withContext(mainDispatcher) { hideNotification(originalDownloadId.toString(), false) }

        // Only the first attempt (autoRetryAttempt 0) checks the original download and shows the
        // stored failureKey notification. Later automatic attempts skip both steps.
        if (originalDownloadId > -1 && autoRetryAttempt == 0) {
            OnDownload.checkDownload(this@handleIntentPoll, originalDownloadId)

            withContext(mainDispatcher) {
                failureKey?.let { failureKey ->
                    failureNotification(failureKey)
                }
            }
        }

        // The retry's new id replaces the original one. If it is null, polling is skipped and the
        // retryFromUrl branch runs instead.
        startRetryDownload(
            downloadUrl = retryUrl,
            name = retryName,
            requiresUnmeteredIfOnEmail = true,
            this@handleIntentPoll
        )
    } else
        originalDownloadId

    // -1 means no cancel was requested. The cancel action built in showFailure puts the download
    // id in this extra.
    val cancelDownloadId = intent.getLongExtra("CANCEL_DOWNLOAD_ID", -1)

    // Start the download progress monitor
    if (cancelDownloadId > -1) {
        OnDownload.checkDownload(this, cancelDownloadId)
        withContext(mainDispatcher) { cancelDownload(cancelDownloadId, startId) }
    } else if (downloadId != null) {
        Logger2.d("Download monitor poll start for $downloadId")
        // Polling runs on the IO dispatcher. The stop log and stopPollingMonitor run only after
        // pollDownloadMonitor returns.
        withContextCatching(ioDispatcher) {
            pollDownloadMonitor(downloadId, originalDownloadId, retryUrl, autoRetryAttempt)
        }
        Logger2.d("Download monitor poll stop for $downloadId")
        withContext(mainDispatcher) { stopPollingMonitor(startId) }
    } else if (retryUrl != null) {
        withContext(mainDispatcher) { retryFromUrl(intent, retryUrl, retryName, startId) }
    } else
        withContext(mainDispatcher) { stopSelf(startId) }
}
