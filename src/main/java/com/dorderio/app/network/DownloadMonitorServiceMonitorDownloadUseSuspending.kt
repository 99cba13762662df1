/*
 * Polls one DownloadManager download per call and decides whether monitoring should go on,
 * returning true to keep watching and false to stop. It reads the remote URI, local path and
 * status from the cursor's first row. It then compares the status with the one the service stored
 * for this id, and acts only when that status changed. A paused download waiting to retry triggers
 * a ping of its URL: a failed ping shows a failure on the UI context when support is available,
 * and otherwise pausing is handed to the service's handlePaused. The cursor is closed on every
 * exit, including early returns and thrown errors.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.database.Cursor
import com.dorderio.app.utilities.gdprMayApply
import com.dorderio.app.utilities.isSupportAvailable
import com.dorderio.app.utilities.pingUrlConnection
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getString
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.UI
import com.dorderio.core.util.closeConnection
import com.dorderio.core.util.readAsString
import com.dorderio.core.util.stripQueryAndPath
import com.dorderio.core.util.toUri
import com.dorderio.presentations.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The closeable is cast to a Cursor and closed when invoke ends, so each instance serves a single
 * poll.
 */
class DownloadMonitorServiceMonitorDownloadUseSuspending constructor(private val closeable: Closeable?, private val downloadId: Long, private val service: DownloadMonitorService) {

    /**
     * A null or empty cursor returns false at once, and the finally block still closes the
     * closeable.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // Holds the error thrown from the body so that a close failure can be attached to it.
        var failure: Throwable? = null
        try {
            val cursor = closeable as Cursor?
            Logger2.verbose("Download monitor poll for $downloadId")

            if (cursor == null || !cursor.moveToFirst()) return false
            val url = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))

            // A null local URI value or a parse failure yields an empty path, so the filename
            // falls back to the stripped URL; cancellation is still rethrown.
            val localPath = try {
                cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)).toUri().path!!
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                ""
            }
            val filename = if (localPath.isNotEmpty()) File(localPath).name else url.stripQueryAndPath

            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val statusById = service.statusById
            // Null on the first poll for this id, so the first status seen always goes through the
            // when below.
            val previousStatus = statusById[downloadId]

            // Status unchanged since the last poll, keep monitoring
            if (previousStatus != null && status == previousStatus) return true

            val continueMonitoring = when (status) {
                DownloadManager.STATUS_PENDING -> {
                    Logger2.debug("Download pending: $downloadId")
                    true
                }

                DownloadManager.STATUS_RUNNING -> {
                    Logger2.debug("Download running: $downloadId to $localPath")
                    if (previousStatus == DownloadManager.STATUS_PAUSED)
                        // Only a switch from paused to running calls keepMonitoring, and that call
                        // runs on the UI context.
                        withContext(UI) { service.keepMonitoring(downloadId) }
                    true
                }

                DownloadManager.STATUS_PAUSED -> {
                    val (reason, errorString) = DownloadMonitorService.getReason(cursor)
                    // The URL is left out of the log when gdprMayApply is true.
                    Logger2.debug("Download paused: $downloadId${if (service.gdprMayApply()) "" else " ($url)"} to $localPath, reason $errorString")

                    // Any outcome other than 200 counts as failed: a 404, a code from errorCodeFor
                    // for an IOException, a null connection, or an unexpected error that gives
                    // null.
                    val pingFailed = reason == DownloadManager.PAUSED_WAITING_TO_RETRY && run {
                        val connection = pingUrlConnection(url).first
                        val responseCode = if (connection == null) null else try {
                            val code = connection.responseCode
                            // The body comes from the error stream when there is one, and
                            // otherwise from the input stream only for non-200 codes, so a plain
                            // 200 logs no body.
                            val stream = connection.errorStream ?: if (code != 200) connection.inputStream else null
                            if (stream != null)
                                Logger2.debug("Failed to ping download after $errorString with $code: ${stream.readAsString()}")
                            if (code == 200)
                                Logger2.debug("Successfully pinged download after $errorString")
                            code
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: IOException) {
                            Logger2.warn(Exception("Failed to ping download after $errorString", e))
                            NetworkErrors.errorCodeFor(e)
                        } catch (t: Throwable) {
                            Logger2.error(Exception("Failed to ping download after $errorString", t))
                            null
                        } finally {
                            // Runs after every catch branch as well, so the connection is closed
                            // on each path out of the ping.
                            connection.closeConnection()
                        }
                        responseCode != 200
                    }

                    // For example, waiting-to-retry with a 503 and support available shows a
                    // failure and stops polling; with a 200, or with no support, handlePaused runs
                    // and polling continues.
                    if (pingFailed && isSupportAvailable()) {
                        val message = formatString(R.string.failed_to_download_s, filename) + "\n" +
                                formatString(R.string.please_try_again_later_or_contact_support_at_s, getString(R.string.support_at_app_com))
                        withContext(UI) { service.showFailure(downloadId, message, true, errorString) }
                        false
                    } else {
                        DownloadMonitorService.handlePaused(reason, filename, service, downloadId, errorString)
                        true
                    }
                }

                else -> {
                    // Successful, failed and any other status end monitoring.
                    false
                }
            }

            // Stored only after a changed status is handled, so the next poll with the same status
            // returns true early; an exception in the when leaves the old value.
            statusById.put(downloadId, status)
            return continueMonitoring
        } catch (t: Throwable) {
            failure = t
            throw t
        } finally {
            // Errors while closing are only kept as suppressed on an earlier failure
            if (closeable != null) {
                // A close error is caught here rather than thrown, so it never replaces the poll's
                // result or its original exception.
                val closeFailure = try {
                    closeable.close()
                    null
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    t
                }
                if (closeFailure != null) failure?.addSuppressed(closeFailure)
            }
        }
    }
}
