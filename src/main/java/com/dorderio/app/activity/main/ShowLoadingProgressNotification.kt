/*
 * Refreshes a loading notification and posts it only while the activity is neither resumed nor
 * destroyed. Once the editor has loaded, the builder gets a done icon, the project title, a
 * finished heading and a tap intent that reopens this activity class with an extra flag, and
 * CLEAR_TOP with SINGLE_TOP brings an existing instance forward. The activity's hashCode is both
 * the notification id and the PendingIntent request code, so the cancel and notify calls act on
 * the same notification.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.setHeading
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.withNotificationManager
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext

internal suspend fun DesignEditorActivity.showLoadingProgressNotification(manager: NotificationManager, builder: NotificationCompat.Builder) {
    if (editorLoaded) {
        builder.apply {
            setSmallIcon(android.R.drawable.stat_sys_download_done)
            project?.let { setContentText(it.title) }
            setHeading(getTextResource(R.string.finished))
            setContentIntent(
                PendingIntent.getActivity(
                    this@showLoadingProgressNotification, this@showLoadingProgressNotification.hashCode(),
                    Intent(this@showLoadingProgressNotification, this@showLoadingProgressNotification.javaClass).putExtra("FROM_PROGRESS_NOTIFICATION", true).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    pendingIntentFlags)
            )
        }

        // In the foreground the notification is removed. Otherwise a toast also reports completion
        // on the main thread.
        if (isResumed)
            manager.cancel(hashCode())
        else
            withContext(mainDispatcher) {
                // The title, with a leading space, is appended only when a project exists, and
                // orEmpty turns the null case into nothing.
                showToastMessage("${getTextResource(R.string.finished)}${project?.let { " ${it.title}" }.orEmpty()}")
            }
    }

    // This runs whether or not loading has finished, so a backgrounded activity keeps its
    // notification current.
    if (!isResumed && !isDestroyed)
        withNotificationManager { it.notify(this@showLoadingProgressNotification.hashCode(), builder.build()) }
}
