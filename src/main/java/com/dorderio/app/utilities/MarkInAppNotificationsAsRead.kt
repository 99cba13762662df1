/*
 * Reports the view time and viewed count to the server. On a success flag, action notifications
 * are marked read, the badge count is zeroed and cmdNewNotifications is posted from the main
 * dispatcher.
 */
package com.dorderio.app.utilities

import org.json.JSONObject
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.InAppNotification
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import okhttp3.FormBody

suspend fun markInAppNotificationsAsRead(viewedCount: Int, notifications: List<InAppNotification>?) {
    val requestBody = FormBody.Builder().apply {
        add("notification_time", System.currentTimeMillis().toString())
        add("notification_howmany", viewedCount.toString())
    }.build()

    val response = Dorderio.repository.request("inkive/notifedviewed", requestBody)

    // Anything but a JSON object whose success is true, including a missing body, only logs the
    // status.
    if ((response.jo as? JSONObject)?.optBoolean("success") == true) {
        notifications?.asSequence()?.filter(IS_ACTION_REFERENCE)?.forEach { it.markAsRead() }
        Dorderio.badgeCount = 0
        withContext(mainDispatcher) {
            Event("cmdNewNotifications").postDelayed(0L)
        }
        Logger2.info("notifs updated on server successfully")
    } else
        Logger2.error("NOTIFS VIEWED UPDATE ON SERVER FAILED ${response.status}")
}
