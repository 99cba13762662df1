/*
 * Registers the app's default notification channels through NotificationService, with the app as
 * context.
 */
package com.dorderio.app

import com.dorderio.app.network.NotificationService

suspend fun Dorderio.initNotificationChannels() {
  NotificationService.initDefaultNotificationChannels(this)
}
