/*
 * Handles a failed export reported as a JSON object, array or string. It logs the error and
 * removes the oldest pending export from the queue. It then posts a warning notification whose tap
 * and action both open RedirectActivity on the report-issue target. Next it reports the failed
 * download through FileNotificationService and starts the next queued export, so each failure
 * advances the queue by one. No notification is shown when the queue is empty or no project is
 * loaded, but in the second case the export has already been removed.
 */
package com.dorderio.app.activity.main

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.isAndroidNougatOrLater
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.channel
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.withNotificationManager
import com.dorderio.presentations.R
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.internals.AnkoInternals

class EditorEventListener20(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {

        override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
            activity.errorNotification = null
            // The exception wraps the JSON payload's text when there is one, otherwise the string
            // argument.
            Logger2.logException(Exception(p0?.toString() ?: p2))
            val export = activity.pendingExports.poll() ?: return
            val project = activity.project ?: return

            // The id is derived from the export's string form, as EditorExportProgress does, so
            // both handlers address the same notification for the same export.
            val notificationId = NotificationService.getNotificationId(export.toString())
            val filename = "${project.title}.${export.format.extension}"
            activity.withNotificationManager { notificationManager ->
                val nb = NotificationCompat.Builder(activity, notificationManager.channel("2.info", getTextResource(R.string.system)))
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setColor(getAccentOrCustomColor(activity))
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setContentText(getString(R.string.failed_to_download_s, filename))

                // On Nougat and later the system header already shows the app name, so a title is
                // set only on older releases.
                if (!isAndroidNougatOrLater())
                    nb.setContentTitle(getTextResource(R.string.app_name_full))

                // One PendingIntent serves as both the content intent and the action, with the
                // notification id as its request code; the extras carry the target's ordinal and
                // an item key, e.g. pdf_save_error for a pdf extension.
                val reportIssueIntent = PendingIntent.getActivity(
                    activity, notificationId,
                    AnkoInternals.createIntent(
                        activity, RedirectActivity::class.java,
                        arrayOf(
                            "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                            "item" to "${export.format.extension}_save_error"
                        )
                    ),
                    pendingIntentFlags
                )
                nb.setContentIntent(reportIssueIntent)
                nb.addAction(R.drawable.ic_send_24dp, getString(R.string.contact_s, AppInfo.supportContact()), reportIssueIntent)

                notificationManager.notify(notificationId, nb.build())
            }

            // Peek starts the next export without removing it, leaving it at the head of the queue
            // where EditorExportProgress reads it.
            FileNotificationService.showDownloadFailure(project.originalId(), filename, export.toString())
            // Continue with the next queued export, if any
            activity.pendingExports.peek()?.let { next -> activity.downloadVideo(next) }
        }
    }
