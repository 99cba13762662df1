/*
 * Cancels the notification with the given id via the context's notification manager.
 */
package com.dorderio.app.network.ws

import android.content.Context
import com.dorderio.core.base.notificationManager

internal fun cancelNotification(context: Context, notificationId: Int) =
    context.notificationManager.cancel(notificationId)
