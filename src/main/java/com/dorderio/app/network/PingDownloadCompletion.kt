/*
 * Finishes a download request once pinging ends. On failure it posts a notice built from the retry
 * intent and URL, and adds a support-contact action only for a retry while online. On success it
 * may first show the free PDF limit. It then hides the request's notification and hands DOC,
 * shrunk-PDF and split-PDF jobs to PdfExportService, or else downloads or shares the file
 * directly, and zipped results always take the direct path. Every success path ends by hiding the
 * URL-keyed notification.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.canDownloadFreePdf
import com.dorderio.app.utilities.showFreePdfLimit
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceSafely
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import java.util.UUID

private suspend fun DownloadProjectService.pingDownloadCompletion(
    project: Project,
    format: Format,
    zip: Boolean,
    url: String,
    name: String,
    pages: IntArray?,
    requestId: String,
    shrink: Boolean,
    split: Boolean,
    retryIntent: Intent?,
    shareToPackage: String?,
    printOrder: PrintOrder?,
    fromRetry: Boolean,
    success: Boolean,
    isNetworkAvailable: Boolean
) {
    if (!success) {
        // Picks the processing or download failure text by isProcessing(), and appends the
        // internet-check hint only when offline.
        val message = "${if (isProcessing()) getString(R.string.failed_to_process_s, name) else getString(R.string.failed_to_download_s, name)}" +
                if (isNetworkAvailable) "" else "\n${R.string.please_check_your_internet_connection_and_try_again.getTextResource()}"
        // The same fromRetry-and-online condition sets both the CONTACT action and the extra
        // button that opens RedirectActivity on the report-issue target.
        showFailure(
            intent = retryIntent,
            uri = url,
            text = message,
            action = if (fromRetry && isNetworkAvailable) FileAction.CONTACT else null,
            modifier = { builder ->
                if (fromRetry && isNetworkAvailable)
                    builder.addAction(
                        R.drawable.ic_send_24dp,
                        getString(R.string.contact_s, AppInfo.getSupportInfo()),
                        PendingIntent.getActivity(
                            this@pingDownloadCompletion, NotificationService.getNotificationId(UUID.randomUUID().toString()),
                            AnkoInternals.createIntent(
                                this@pingDownloadCompletion,
                                RedirectActivity::class.java,
                                "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                                "item" to "download_timeout"
                            ),
                            pendingIntentFlags()
                        )
                    )
            }
        )
    } else {
        // Compares downloadFormat values rather than enum entries, so any format sharing PDF's
        // download format also counts.
        if (project.isPdf && format.downloadFormat == Format.PDF.downloadFormat) {
            // Shows the limit only when no free PDF download remains and the free-downloads
            // preference key has never been stored.
            if (!canDownloadFreePdf() && !Prefs.contains(Prefs.getPreferences(null), "prefsKeyFreePdfDownloads"))
                showFreePdfLimit(null)
        }

        // Order matters: shrink is tested before split, so a PDF with both set goes to SMALL_PDF
        // export carrying split, while split alone exports PDF with split false.
        if (!zip && format == Format.DOC) {
            // The requestId notification is removed along with its foreground state before the
            // export service is started.
            hideNotification(requestId, stopForeground = true)

            startServiceSafely(
                PdfExportService.createIntent(
                    this@pingDownloadCompletion,
                    project,
                    url,
                    name,
                    ExportFormat.DOC,
                    pages,
                    requestId,
                    false
                )
            )
        } else if (!zip && format == Format.PDF && shrink) {
            hideNotification(requestId, stopForeground = true)

            startServiceSafely(
                PdfExportService.createIntent(
                    this@pingDownloadCompletion,
                    project,
                    url,
                    name,
                    ExportFormat.SMALL_PDF,
                    pages,
                    requestId,
                    split
                )
            )
        } else if (!zip && format == Format.PDF && split) {
            hideNotification(requestId, stopForeground = true)

            startServiceSafely(
                PdfExportService.createIntent(
                    this@pingDownloadCompletion,
                    project,
                    url,
                    name,
                    ExportFormat.PDF,
                    pages,
                    requestId,
                    false
                )
            )
        } else {
            // Reached for zipped results, formats other than DOC and PDF, and PDFs needing neither
            // shrink nor split; no output files exist yet.
            startDownloadOrShareDirectly(
                intent = retryIntent,
                format = format,
                url = url,
                name = name,
                appPackageName = shareToPackage,
                printOrder = printOrder,
                requestId = requestId,
                outputFiles = null
            )
        }

        // This notification is keyed by the URL rather than requestId, and the foreground state is
        // kept.
        hideNotification(url, stopForeground = false)
    }
}
