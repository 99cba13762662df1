/*
 * Suspending helper that refreshes PDF notifications once when called.
 */
package com.dorderio.app

import com.dorderio.app.utilities.refreshPdfNotifications

private suspend fun awaitNotificationHandler() {
    refreshPdfNotifications()
}
