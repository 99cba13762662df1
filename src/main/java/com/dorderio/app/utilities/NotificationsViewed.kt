package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.InAppNotification

/**
 * Reports [items] (the notifications the list just showed) as viewed to the server; they are
 * marked read locally once it agrees (see [markInAppNotificationsAsRead]).
 */
@Suppress("UNUSED_PARAMETER")
suspend fun markItemsViewed(items: List<InAppNotification>, context: Context) =
    markInAppNotificationsAsRead(items.size, items)
