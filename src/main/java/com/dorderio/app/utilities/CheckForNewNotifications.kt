package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns true when the request gives no data; otherwise the PDF check result, or checkPdfStatus
 * itself.
 */
suspend fun checkForNewNotifications(checkPdfStatus: Boolean, context: Context?) = (Dorderio.repository.request("inkive/checknotifications").data as? JSONObject)?.let { data ->
    Dorderio.badgeCount = data.getInt("unread_notifications")

    // The event is posted on the main dispatcher.
    withContext(mainDispatcher) {
        Event("cmdNewNotifications").postDelayed(0L)
    }

    if (checkPdfStatus && Dorderio.badgeCount > 0) fetchPdfStatus(null, context) else checkPdfStatus
} ?: true

/**
 * A document finished parsing: the notifications (list and badge) are read again, as after a
 * check for new notifications ("cmdNewNotifications", posted on the main dispatcher). GUESS.
 */
suspend fun refreshPdfNotifications() = withContext(mainDispatcher) {
    Event("cmdNewNotifications").postDelayed(0L)
}
