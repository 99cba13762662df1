package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.NotificationService
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/*
 * Handing a file to the system download manager (see enqueueFileDownload) from services. The
 * download id is what DownloadReceiver finds the download's follow-up under
 * ("prefsKeyShareAfterDownload_<id>") and what a pending "prefsKeyPdfFilePathForUrl_" entry holds
 * until the file has arrived.
 */

/**
 * Enqueues [url] as [name] (as enqueueFileDownload does) from code that cannot suspend, and starts
 * the download monitor for it. Returns the download id, or null when the download could not be
 * enqueued (an address without a path, the download manager refused it ...).
 */
fun Context.enqueueDownload(url: String, name: String?): Long? = try {
    // The monitor is started here rather than inside, as that would wait for this (main) thread.
    runBlocking(ioDispatcher) { enqueueFileDownload(url, name, true, this@enqueueDownload) }
        .also { startDownloadMonitorService(it) }
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    logException(6, t)
    null
}

/**
 * Enqueues [url] as [name] in [service]'s scope; [callback] gets the download id, or null when the
 * download could not be enqueued. It runs on the main thread.
 */
fun launchDownloadTask(service: NotificationService, url: String, name: String?, callback: (downloadId: Long?) -> Unit) {
    service.scope.launch {
        var downloadId: Long? = null
        try {
            service.startFileDownloadAndNotify({ downloadId = it }, url, name)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(6, t)
        }

        withContext(mainDispatcher) { callback(downloadId) }
    }
}
