/*
 * Holds a service and an intent so that invoking it later passes the intent to retryOnServer.
 */
package com.dorderio.app.network

import android.content.Intent

class RetryIntentAction(
    private val service: DownloadProjectService,
    private val intent: Intent
) {
    operator fun invoke() {
        service.retryOnServer(intent)
    }
}
