/*
 * On first call, builds a loading notification builder on an info channel and keeps it on the
 * activity, unless backRemoverDone is already set. Each call then copies the progress of the
 * visible orientation-specific loading bar into the builder and posts it while the activity is
 * alive.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.isAndroidNougatOrLater
import com.dorderio.core.util.channel
import com.dorderio.presentations.R

suspend fun DesignEditorActivity.createAndShowLoadingNotification(manager: NotificationManager) {
    if (loadingNotificationBuilder == null && !backRemoverDone) {
        val channelName = getTextResource(R.string.system)
        loadingNotificationBuilder = NotificationCompat.Builder(this, manager.channel("2.info", channelName))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setColor(getAccentOrCustomColor(this))
            .setAutoCancel(true)
            .setContentText(getTextResource(R.string.editorTip1))
            .apply {
                if (!isAndroidNougatOrLater)
                    setContentTitle(getTextResource(R.string.app_name_full))
            }
    }

    loadingNotificationBuilder?.apply {
        // Only a bar that is actually shown counts; otherwise progressBar stays null.
        val progressBar = findViewById<ProgressBar>(
            if (this@createAndShowLoadingNotification.isLandscape) ViewIds.progressBarLoadingL else ViewIds.progressBarLoadingP
        )?.takeIf { it.isShown }
        val progress = progressBar?.progress ?: 0
        // Max is 100; with no visible bar the notification shows indeterminate progress at 0.
        setProgress(100, progress, progressBar == null)

        if (!isDestroyed)
            // The activity's hash code is the notification ID, so repeated calls update one
            // notification instead of adding more.
            manager.notify(this@createAndShowLoadingNotification.hashCode(), build())
    }
}
