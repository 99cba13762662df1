/*
 * Posts a "preparing file" notification for a project download and keeps its builder on the
 * activity.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.channel
import com.dorderio.core.util.setHeading
import com.dorderio.presentations.R

internal suspend fun prepareDownloadNotification(
    activity: DesignEditorActivity,
    project: Project,
    format: Format,
    notificationId: Int,
    manager: NotificationManager
) {
    // The channel is looked up or created under the id "2.info", with the "system" text as its
    // name.
    val channelId = manager.channel(
        "2.info",
        getTextResource(R.string.system)
    )
    // The progress bar is indeterminate, and the text joins the title and format, so title "Deck"
    // with format "pdf" shows "Deck.pdf".
    val errorNotification = NotificationCompat.Builder(activity, channelId)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setColor(getAccentOrCustomColor(activity))
        .setAutoCancel(true)
        .setOngoing(false)
        .setContentText("${project.title}.${format.downloadFormat}")
        .setHeading(getTextResource(R.string.preparing_file))
        .setProgress(100, 0, true)
    // The builder is stored on the activity before it is built and posted, so the activity holds
    // it after this call returns.
    activity.errorNotification = errorNotification
    manager.notify(notificationId, activity.errorNotification!!.build())
}
