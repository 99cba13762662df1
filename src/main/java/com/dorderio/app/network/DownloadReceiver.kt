/*
 * Handles DownloadManager completion broadcasts. A background coroutine looks up the download's
 * row by ID and branches on its status. A successful download goes one of three ways: to a saved
 * OnDownload follow-up, into the stored PDF list when the URL's PDF key holds this download ID, or
 * to OnDownload.handleCompleted. Certain failed HTTP codes are rescheduled through
 * DownloadMonitorWorker under a "preparing" notification. Every other failure gets a warning
 * notification with a retry action. State passes through preference keys built from the download
 * ID, the URL or the file path, and events are always posted on the main dispatcher.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.gdprMayApply
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.base.accentOrCustomColor
import com.dorderio.core.base.editor
import com.dorderio.core.base.getObject
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringValue
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.isAndroidNougatOrLater
import com.dorderio.core.base.put
import com.dorderio.core.base.removeKey
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.addAction
import com.dorderio.core.util.channel
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.lifecycleScope
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.pendingServiceIntent
import com.dorderio.core.util.setHeading
import com.dorderio.core.util.stripQueryAndPath
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toUri
import com.dorderio.app.utilities.useSuspending
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.core.base.downloadManager
import com.dorderio.core.base.notificationManager

/**
 * Receiver whose work runs in a coroutine, so onReceive returns at once while the query and
 * preference reads run on the IO dispatcher.
 */
class DownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        context.lifecycleScope.launch(ioDispatcher) {
            // A missing extra gives -1, which is passed unchanged to the query filter.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)

            // The mutex is held only while the query call runs; the cursor is read after the lock
            // is released.
            OnDownload.mutex.withLock {
                downloadManager(context).query(DownloadManager.Query().setFilterById(downloadId))
            }.useSuspending { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    val url = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
                    // A null or unparsable local URI becomes an empty path. onCompleted treats an
                    // empty path as a failure, and the failure branch falls back to the URL for
                    // the file name.
                    val path = try {
                        cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)).toUri().path!!
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        ""
                    }

                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        onCompleted(downloadId, url, path, context)
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        val (code, reason) = DownloadMonitorService.getErrorCodeAndReason(cursor)
                        // The URL appears in the log only when gdprMayApply returns false.
                        Logger2.logWarning("Download failed: $downloadId${if (!gdprMayApply(context)) " ($url)" else ""} to $path, reason $reason")
                        // For example, a path ending in "/x/report.pdf" gives "report.pdf"; with
                        // an empty path the name comes from the URL with its query and path
                        // stripped.
                        val filename = if (path.isNotEmpty()) File(path).name else url.stripQueryAndPath

                        val (title, shouldSkipAction) = DownloadMonitorService.getFailureDetails(code, filename, cursor)
                        val userPreferences = getPrefs(null)
                        val autoRetryKey = "prefsKeyAutoRetryAttemptFor_$downloadId"

                        // The attempt count defaults to 0, so attempts 0 and 1 qualify for
                        // rescheduling. For example, code 404 at attempt 0 is rescheduled, while
                        // 503 at attempt 2 or code 502 at any attempt goes to the failure
                        // notification.
                        val attempt = userPreferences.getInt(autoRetryKey, 0)
                        // The notification ID is derived from the download ID, so the "preparing"
                        // and failure notifications for one download share an ID and replace each
                        // other.
                        val notID = NotificationService.getNotificationId(downloadId.toString())

                        // Client errors and 503 responses are retried automatically while fewer than two attempts were made
                        if (((code != null && code in 400..500) || code == 503) && attempt < 2) {
                            // The resolver host comes from preferences, with a fallback, and
                            // replaces every case-sensitive occurrence of the plain S3 host in the
                            // URL before the reattempt is scheduled.
                            val resolver = getPrefs(null).getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com")!!
                            val resolverURL = url.replace("s3.amazonaws.com", resolver, false)
                            DownloadMonitorWorker.scheduleReattempt(context, downloadId, attempt, resolverURL, filename)
                            notificationManager(context).let { notificationManager ->
                                NotificationCompat.Builder(context, notificationManager.channel("2.info", getTextResource(R.string.system))).apply {
                                    setSmallIcon(android.R.drawable.stat_sys_download)
                                    setColor(context.accentOrCustomColor)
                                    setAutoCancel(true)
                                    setOngoing(false)
                                    setContentText(filename)
                                }.setHeading(getTextResource(R.string.preparing_file)).also {
                                    notificationManager.notify(notID, it.build())
                                }
                            }
                        } else {
                            // When the failure details ask to skip the action, onFailure gets a
                            // null intent, so the notification has no tap target and no contact
                            // action.
                            val errorIntent: PendingIntent? = if (shouldSkipAction)
                                null
                            else PendingIntent.getActivity(
                                context, notID,
                                AnkoInternals.createIntent(
                                    context, RedirectActivity::class.java, arrayOf<Pair<String, Any?>>(
                                        "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                                        "item" to "download_${reason?.toLowerCaseUS() ?: "error"}"
                                    )
                                ),
                                pendingIntentFlags()
                            )

                            onFailure(downloadId, url, filename, title, context, getUserPreferences(), errorIntent)
                        }
                    }
                } else {
                    // Reached when the cursor is null or has no row for this ID; only a fail event
                    // is posted, with no notification.
                    Logger2.logException(Exception("Download cancelled (cursor query failed): $downloadId"))

                    val userPreferences = getUserPreferences()
                    // Two-step lookup: the per-download key holds a file ID, and the key built
                    // from that ID holds the OnDownload JSON.
                    val prefsKeyShareForFileId = "prefsKeyShareAfterDownload_" + getUserPreferences().getStringValue("prefsKeyShareAfterDownload_$downloadId")

                    val download: OnDownload? = try {
                        // A stored "{}" counts as no record.
                        userPreferences.getString(prefsKeyShareForFileId, null)?.let { if (it != "{}") it.fromJsonOrNull(object : TypeToken<OnDownload>() {}, "") else null }
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        Logger2.logThrowable(6, e)
                        (null)
                    }

                    withContext(mainDispatcher) {
                        // The print-specific fail event is chosen only when the record has a
                        // printOrder.
                        Event(if (download?.printOrder != null) "cmdPrintPdfDownloadFail" else "cmdFileDownloadFail").postDelayed(0L)
                    }
                }
            }
        }
    }


    /**
     * Shows the failure notification and posts a fail event carrying errorMessage. The failure
     * branch of onReceive passes a file name as path, and so does the empty-path case in
     * onCompleted.
     */
    suspend fun onFailure(
        downloadId: Long, url: String, path: String, errorMessage: String,
        context: Context, userPreferences: SharedPreferences, errorIntent: PendingIntent?
    ) {
        val notID = NotificationService.getNotificationId(downloadId.toString())

        notificationManager(context).apply {
            val notification = NotificationCompat.Builder(context, channel("2.info", getTextResource(R.string.system))).apply {
                setSmallIcon(android.R.drawable.stat_sys_warning)
                setColor(context.accentOrCustomColor)
                setAutoCancel(true)
                setOngoing(false)
                setContentText(getString(R.string.failed_to_download_s, path))
                setContentIntent(errorIntent)
            }
            // When offline, the connection heading replaces the default. Otherwise, before Nougat
            // the app's full name is set as the title.
            if (!context.isNetworkAvailable())
                notification.setHeading(getTextResource(R.string.please_check_your_connection))
            else if (!isAndroidNougatOrLater())
                notification.setContentTitle(getTextResource(R.string.app_name_full))

            // Retry restarts DownloadMonitorService with the download ID, URL and name, using the
            // notification ID as the pending-intent request code.
            notification.addAction(
                R.drawable.ic_refresh_24dp,
                R.string.retry,
                context.pendingServiceIntent(
                    notID,
                    AnkoInternals.createIntent(
                        context, DownloadMonitorService::class.java, arrayOf<Pair<String, Any?>>(
                            DownloadManager.EXTRA_DOWNLOAD_ID to downloadId, "item" to url, "text" to path
                        )
                    ),
                    false
                )
            )

            if (errorIntent != null) {
                notification.setContentIntent(errorIntent)
                notification.addAction(R.drawable.ic_send_24dp, getString(R.string.contact_s, AppInfo.supportContact()), errorIntent)
            }

            notify(notID, notification.build())
        }

        // Same two-step lookup as in onReceive, guarded by contains. The keys are left in place
        // here.
        val onDownload = (if (userPreferences.contains("prefsKeyShareAfterDownload_$downloadId")) {
            val prefsKeyShareForFileId = "prefsKeyShareAfterDownload_" + userPreferences.getStringValue("prefsKeyShareAfterDownload_$downloadId")
            try {
                userPreferences.getString(prefsKeyShareForFileId, null)?.let { if (it != "{}") it.fromJsonOrNull(object : TypeToken<OnDownload>() {}, "") else null }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Logger2.logThrowable(6, e)
                (null)
            }
        } else null)

        withContext(mainDispatcher) {
            // The ConversionStatus carries the error message and a RETRY action, so listeners can
            // show the reason and offer a retry.
            Event(if (onDownload?.printOrder != null) "cmdPrintPdfDownloadFail" else "cmdFileDownloadFail", url,
                conversionStatus = ConversionStatus("cmdFileDownloadFail", url, 0, 100, false, false, errorMessage, FileAction.RETRY)
            ).postDelayed(0L)
        }
    }

    /**
     * Routes a successful download: an empty path goes to onFailure, a download ID matching the
     * URL's PDF key registers the file as a PDF, and anything else runs a saved follow-up or the
     * generic completion handler.
     */
    private suspend fun onCompleted(downloadId: Long, url: String, path: String, context: Context) {
        Logger2.logDebug("Download completed: $downloadId to $path")

        val userPreferences = getUserPreferences()
        if (path.isEmpty()) {
            Logger2.logWarning("DOWNLOAD MISSING FILE PATH")
            val filename = url.stripQueryAndPath

            // Passing a null intent means this failure notification has only the retry action.
            onFailure(
                downloadId,
                url,
                filename,
                getString(R.string.failed_to_download_s, filename) + " " + getTextResource(R.string.please_try_again_soon),
                context,
                userPreferences,
                null
            )
            return
        }
        val prefKeyPDF = "prefsKeyPdfFilePathForUrl_$url"
        // A pending PDF download stores its download ID under the URL's path key
        if (userPreferences.getStringValue(prefKeyPDF) != downloadId.toString()) {

            // When the key is present, a share or print follow-up was saved for this download.
            val prefsKeyShareForFileId = "prefsKeyShareAfterDownload_$downloadId"

            if (userPreferences.contains(prefsKeyShareForFileId)) {

                val prefsKeyShareForFileIdLong = userPreferences.getStringValue(prefsKeyShareForFileId)

                // The per-download key is removed before parsing, so the follow-up cannot run
                // twice even if parsing fails; the file-ID record stays.
                userPreferences.removeKey(prefsKeyShareForFileId)

                val prefsKeyShareForFile = "prefsKeyShareAfterDownload_$prefsKeyShareForFileIdLong"
                val onDownload = (try {
                    userPreferences.getString(prefsKeyShareForFile, null)?.let { if (it != "{}") it.fromJsonOrNull(object : TypeToken<OnDownload>() {}, "") else null }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Logger2.logThrowable(6, e)
                    (null)
                }) ?: return

                onDownload.execute(context, path, url, prefsKeyShareForFileIdLong, userPreferences, downloadId = downloadId)
            } else {
                withContext(mainDispatcher) {
                    OnDownload.handleCompleted(
                        context,
                        downloadId,
                        url,
                        path
                    )
                }
            }
        } else {
            // PDF branch: the URL's key held this download ID while the download was pending.
            Logger2.logDebug("About to add $path to existing PDFs")
            val prefKeyConverstionStatuses = "prefsKeyConvertStatus"
            val prefKeyPDFs = "prefsKeyPdfUrls"
            // New URLs go to index 0, so the list runs newest first; a URL already present is not
            // added again.
            val urls = userPreferences.getObject(prefKeyPDFs, object : TypeToken<MutableList<String>>() {})
            if (!urls.contains(url)) {
                urls.add(0, url)
                val notID = NotificationService.getNotificationId(url)
                val conversionStatus = ConversionStatus("cmdPdfConvertSuccess", url, notID, 100, false, false, "")
                Logger2.logDebug("Added PDF, about to post $conversionStatus")

                // Writing the path over the URL's PDF key replaces the download ID it held, so a
                // later broadcast for this ID takes the other branch. The path-to-URL key gives
                // the reverse mapping.
                val editor: SharedPreferences.Editor = userPreferences.editor
                    .put(prefKeyPDFs, urls, object : TypeToken<MutableList<String>>() {})
                    .putString(prefKeyPDF, path)
                    .putString("prefsKeyUrlForPath_" + path, url)
                    .put(prefKeyConverstionStatuses, conversionStatus, null)

                // A folder ID recorded under the download ID moves to a key built from the path; 0
                // means none was recorded, and the old key is removed either way.
                val folderIdKey = "prefsKeyPdfFolderIdForPath_$downloadId"
                val folderId = userPreferences.getLong(folderIdKey, 0)
                editor.remove(folderIdKey)
                if (folderId != 0L) {
                    editor.putLong("prefsKeyPdfFolderIdForPath_$path", folderId)
                }

                // commit writes synchronously, so the stored list and status are in place before
                // the success event is posted.
                editor.commit()

                withContext(mainDispatcher) {
                    Event("cmdPdfConvertSuccess", conversionStatus).postDelayed(0L)
                }
            } else {
                Logger2.logDebug("Already added")
            }
            // The generic completion handler runs whether or not the URL was new.
            withContext(mainDispatcher) {
                OnDownload.handleCompleted(
                    context,
                    downloadId,
                    url,
                    path
                )
            }
        }
    }

    companion object
}
