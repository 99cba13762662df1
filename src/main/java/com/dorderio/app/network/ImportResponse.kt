/*
 * Turns the server's reply to a PDF import request into the user-facing result, choosing by HTTP
 * code. A 200 marks the import as queued and shows a progress notification with the queue size,
 * and that notification schedules a failure. Users without PDF access also get an upgrade button
 * on it. A 503 is handed to handle503, and 429 and every other code end in a failure notification
 * after an analytics event. The 429 path also clears this url's stored project key.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences

import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.canAccessPdf
import com.dorderio.app.utilities.getQueueMessage
import com.dorderio.app.utilities.onPdfImportQueued
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.remove
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.addAction
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.presentations.R

import org.jetbrains.anko.internals.AnkoInternals

import org.json.JSONObject

fun PdfImportService.onImportResponse(
    url: String,
    name: String,
    retryIntent: Intent,
    prefs: SharedPreferences,
    result: ApiResult<*>
) = when (result.code) {
    200 -> {
        // Runs on every successful response, before the import is marked as queued.
        getPrefs(null).remove("prefsKeyFirstParser503SinceLastSuccess")

        onPdfImportQueued(url)
        // data must be a JSONObject or null, because any other type makes the cast throw. A null
        // body or a missing queue_size both give 0.
        val queueSize = (result.data as JSONObject?)?.optInt("queue_size") ?: 0
        Logger2.d("IMPORT QUEUE: $queueSize")
        val showRemoveAdsUpgrade = !canAccessPdf
        val upgradeIntent = if (showRemoveAdsUpgrade)
            PendingIntent.getActivity(
                this,
                NotificationService.notificationId(url),
                AnkoInternals.createIntent(
                    this,
                    UpgradeActivity::class.java,
                    arrayOf(
                        "argReason" to "Import faster",
                        "item" to NotificationService.notificationId(url)
                    )
                ),
                pendingIntentFlags
            )
        else
            null

        Analytics.track("Edit PDF WIP", mapOf("error" to "waiting_for_parser"))
        notifyProgress(
            url,
            queueSize.getQueueMessage(),
            getFormattedString(R.string.processing_s, name),
            when {
                // The file action and the upgrade intent are set only when the upgrade intent
                // exists, so users with PDF access get neither.
                upgradeIntent != null -> FileAction.UPGRADE_PROCESSING
                else -> null
            },
            upgradeIntent,
            scheduleFailure = true,
            buildNotification = { builder ->
                if (upgradeIntent != null) {
                    // This uses the same condition as the file action above, so the button shows
                    // only when upgradeIntent is non-null.
                    with(builder) {
                        addAction(
                            R.drawable.ic_trending_up_24dp,
                            R.string.upgrade_for_faster_processing,
                            upgradeIntent
                        )
                    }
                }
            }
        )
    }
    // retryIntent, url and name are passed on, and prefs is not used here.
    503 -> handle503(retryIntent, url, name)
    429 -> {
        // The key is per url, so only this import's stored project entry is removed.
        val key = "prefsKeyPdfProject_$url"
        prefs.remove(key)

        // The label is connection_error for connectivity codes and http_<code> for all others, so
        // 429 is labelled http_429 unless isConnectivityError holds for it.
        Analytics.track("Edit PDF fail", mapOf("error" to if (result.code.isConnectivityError) "connection_error" else "http_${result.code}"))
        notifyFailure(retryIntent, url, getFormattedString(R.string.failed_to_import_s, name))
    }
    else -> {
        Analytics.track("Edit PDF fail", mapOf("error" to if (result.code.isConnectivityError) "connection_error" else "http_${result.code}"))
        // This branch gives the same analytics event and failure message as the 429 branch, but no
        // prefs key is removed.
        notifyFailure(retryIntent, url, getFormattedString(R.string.failed_to_import_s, name))
    }
}
