/*
 * Cancels the notification whose id is this activity's hash code.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager

fun DesignEditorActivity.cancelNotification(notificationManager: NotificationManager) =
    notificationManager.cancel(hashCode())
