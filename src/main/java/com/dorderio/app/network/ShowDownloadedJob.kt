/*
 * Cancels the notification keyed by the download id's string form.
 */
package com.dorderio.app.network

import android.app.NotificationManager

suspend fun NotificationManager.showDownloaded(downloadId: Long) {
    cancel(NotificationService.getNotificationId(downloadId.toString()))
}
