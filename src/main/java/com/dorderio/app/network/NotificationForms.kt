package com.dorderio.app.network

import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.core.util.applyTitle

// Call forms of the file services' notifications that their callers use (named arguments the
// members do not have), on the services that use them; each one runs the member that does the work.

/**
 * The progress notification of the job [id] with [text], titled [progress] (what is in progress);
 * its progress is unknown. [addAction] adds the notification's actions before it is shown.
 */
fun PdfMergeService.showProgress(
    id: String,
    text: String,
    progress: String,
    addAction: ((NotificationCompat.Builder) -> Unit)? = null
): NotificationCompat.Builder {
    val builder = NotificationBuilder().applyTitle(progress)
    addAction?.invoke(builder)
    return buildNotification(uri = id, text = text, progress = 0, longRunning = true, notificationBuilder = builder)
}

/** The failure notification of the job [id] with [text], titled [processingTitle]; [intent] retries it. */
fun PdfMergeService.showFailure(intent: Intent?, id: String, text: String, processingTitle: String) =
    showFailure(intent, id, text, modifier = { applyTitle(processingTitle) })

/**
 * The notification of [uri] with [text] while its job waits ([showPending]) or runs without a known
 * progress ([indeterminate]): both show an indeterminate progress bar. [useFileActions] gives it
 * the file actions (cancel). [openOnDownload]: the file opens once downloaded, so the notification
 * stays (cannot be swiped away) until then.
 */
fun FileDownloadService.showNotification(
    uri: String,
    text: String,
    showPending: Boolean = false,
    useFileActions: Boolean = false,
    indeterminate: Boolean = false,
    openOnDownload: Boolean = false
): NotificationCompat.Builder = buildNotification(
    uri = uri,
    text = text,
    progress = 0,
    longRunning = showPending || indeterminate,
    immutable = useFileActions,
    notificationBuilder = NotificationBuilder().setOngoing(openOnDownload)
)

/**
 * The notification of [uri] with [text] once its file is ready for the job; [indeterminate] while work on
 * the file goes on after it: then it is the job's progress notification (shown at once, the service's
 * foreground one), not a final one, which is held back for a second and would stay after the job.
 */
fun PdfExportService.showSuccess(uri: String, text: String, indeterminate: Boolean) {
    if (indeterminate) showProgress(uri, text) else showSuccess(uri, text)
}
