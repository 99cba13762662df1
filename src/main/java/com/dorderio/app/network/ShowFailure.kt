/*
 * Shows a "download paused" notification that holds the error text and a cancel action. The cancel
 * action sends the download id back to this service as CANCEL_DOWNLOAD_ID, which handleIntentPoll
 * then cancels. For infinite-wait errors, a second action opens RedirectActivity at the
 * report-issue target, with the failure reason attached.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.addAction
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.pendingServiceIntent
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import org.jetbrains.anko.intentFor
import java.util.UUID

/**
 * The notification is grouped under the download id, so hideMonitoredDownload can remove it with
 * the same key.
 */
fun DownloadMonitorService.showFailure(
    downloadId: Long,
    errorMessage: String?,
    infiniteWaitError: Boolean,
    reason: String?
) = showNotification(
    null,
    text = errorMessage,
    group = downloadId.toString()
) { notificationBuilder ->
    notificationBuilder.setStyle(
        NotificationCompat.BigTextStyle().setBigContentTitle(getTextResource(R.string.download_paused)).bigText(errorMessage)
    )

    // A random request code keeps this PendingIntent separate from ones made for other
    // notifications. Otherwise an older one might be reused with the wrong extras.
    val requestCode = UUID.randomUUID().hashCode()
    val resumeIntent = Intent(this, javaClass)
        .putExtra("CANCEL_DOWNLOAD_ID", downloadId)

    notificationBuilder.addAction(
        R.drawable.ic_close_24dp,
        android.R.string.cancel,
        pendingServiceIntent(
            requestCode,
            resumeIntent,
            false
        )
    )

    // The item extra is built from the reason. For example, reason "Timeout" gives
    // "download_timeout", and a null reason gives "download_error".
    if (infiniteWaitError) {
        notificationBuilder.addAction(
            R.drawable.ic_send_24dp,
            com.dorderio.core.base.getString(R.string.contact_s, AppInfo.supportEmail),
            PendingIntent.getActivity(
                this,
                NotificationService.getNotificationId(UUID.randomUUID().toString()),
                intentFor<RedirectActivity>(
                    "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                    "item" to "download_${reason?.toLowerCaseUS() ?: "error"}"
                ),
                pendingIntentFlags()
            )
        )
    }
}
