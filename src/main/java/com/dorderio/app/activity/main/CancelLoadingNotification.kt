/*
 * Cancels the notification whose id equals this activity's hashCode() value.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager

internal fun DesignEditorActivity.cancelLoadingNotification(notificationManager: NotificationManager) {
    notificationManager.cancel(hashCode())
}
