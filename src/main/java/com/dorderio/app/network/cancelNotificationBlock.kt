package com.dorderio.app.network

import androidx.core.app.NotificationManagerCompat
import com.dorderio.core.base.appContext

/** Takes the notification [id] of this app off the screen. */
fun cancelNotificationBlock(id: Int) {
    NotificationManagerCompat.from(appContext()).cancel(id)
}
