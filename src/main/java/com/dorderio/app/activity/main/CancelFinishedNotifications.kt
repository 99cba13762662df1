/*
 * Clears this screen's notification under the given hashCode id, then each pending export's
 * notification, whose id comes from the request's string form.
 */
package com.dorderio.app.activity.main

import android.app.NotificationManager
import com.dorderio.app.network.NotificationService

internal fun cancelFinishedNotifications(
    manager: NotificationManager,
    hashCode: Int,
    pendingExports: List<DesignEditorActivity.ExportRequest>
) {
    manager.cancel(hashCode)

    pendingExports.forEach {
        manager.cancel(NotificationService.getNotificationId(it.toString()))
    }
}
