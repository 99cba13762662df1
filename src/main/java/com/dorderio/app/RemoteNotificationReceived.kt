/*
 * Lets the app handle an incoming OneSignal notification first. When the app handled it, the event
 * is completed with null so OneSignal does not display it; otherwise a copy carrying
 * notificationId as its Android id is shown.
 */
package com.dorderio.app

import android.app.NotificationManager
import android.content.Context
import com.onesignal.OSNotification
import com.onesignal.OSNotificationReceivedEvent

suspend fun handleRemoteNotification(manager: NotificationManager, app: Context, notificationId: Int, thisRun: OSNotification, notificationReceivedEvent: OSNotificationReceivedEvent) {
    val wasHandledByApp = Dorderio.onNotificationReceived(app, thisRun.title, thisRun.body, thisRun.additionalData, notificationId)

    notificationReceivedEvent.complete(if (wasHandledByApp) null else thisRun.mutableCopy().apply { setAndroidNotificationId(notificationId) })

    // Cancels only when handled by the app and its Android notification id lies outside -1..0.
    if (wasHandledByApp && (thisRun.androidNotificationId !in (-1..0)))
        manager.cancel(notificationId)
}
