/*
 * Starts DownloadMonitorService with an intent built by Anko that carries the download id as
 * "extra_download_id", and returns startService's result.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.DownloadMonitorService
import org.jetbrains.anko.internals.AnkoInternals

internal fun Context.startDownloadMonitorService(downloadId: Long) =
    startService(
        AnkoInternals.createIntent(
            this,
            DownloadMonitorService::class.java,
            arrayOf<Pair<String, Any?>>("extra_download_id" to downloadId)
        )
    )
