/*
 * Sends rendering back to the server by passing the intent to retryOnServer.
 */
package com.dorderio.app.network

import android.content.Intent

class RenderOnClientIntentCoroutine(
    private val service: DownloadProjectService,
    private val intent: Intent
) {
    suspend fun run() {
        service.retryOnServer(intent)
    }
}
