/*
 * Enqueues a download through enqueueFileDownload, then suspends in callback with the returned id
 * and returns the callback's result.
 */
package com.dorderio.app.utilities

import android.content.Context

suspend fun Context.startFileDownloadAndNotify(
    callback: suspend (downloadId: Long) -> Unit,
    url: String,
    name: String? = null,
    monitorServiceAlreadyRunning: Boolean = false
) = callback(enqueueFileDownload(url, name, monitorServiceAlreadyRunning, this))
