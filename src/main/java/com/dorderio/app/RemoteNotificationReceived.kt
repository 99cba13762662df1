package com.dorderio.app

import android.app.NotificationManager
import android.content.Context
import com.onesignal.m2_2
import com.onesignal.n2_2
import com.onesignal.z2_2

suspend fun handleRemoteNotification(manager: NotificationManager, app: Context, notificationId: Int, thisRun: n2_2, notificationReceivedEvent: z2_2) {
    val wasHandledByPdf = Dorderio.isNotificationHandledByApp(app, thisRun.g, thisRun.h, thisRun.i, notificationId)

    // When the app handled the notification, null is passed so no system notification is shown;
    // otherwise the wrapped copy carries notificationId.
    notificationReceivedEvent.a((if (wasHandledByPdf) null else m2_2(thisRun)).apply { (this as? n2_2)?.c = notificationId })

    // Cancels only when handled by the app and thisRun.c lies outside -1..0.
    if (wasHandledByPdf && (thisRun.c !in (-1..0)))
        manager.cancel(notificationId)
}
