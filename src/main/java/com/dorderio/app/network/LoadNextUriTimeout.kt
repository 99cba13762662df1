/*
 * Waits the given number of seconds, then checks whether the pending URI reached the loaded set.
 * If it did not, and no error was flagged yet, it sets the flag, destroys and clears the WebView,
 * and calls retryOnServer unless cancel succeeds.
 */
package com.dorderio.app.network

import android.content.Intent
import android.webkit.WebView
import com.dorderio.core.util.Logger2
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Used in [DownloadProjectService.renderOnClient]; gives up on the WebView if the page hasn't finished loading in time */
suspend fun loadNextUriTimeout(
    timeoutSeconds: Long,
    loadedUris: Set<String>,
    uriPendingOnPageFinished: String?,
    webViewError: Ref.BooleanRef,
    webView: Ref.ObjectRef<WebView?>,
    service: DownloadProjectService,
    requestId: String,
    intent: Intent
) {
    delay(TimeUnit.SECONDS.toMillis(timeoutSeconds))
    // A null pending URI can never be in the set, so it always counts as timed out.
    if (uriPendingOnPageFinished !in loadedUris) {
        if (!webViewError.element) {
            webViewError.element = true

            webView.element?.destroy()
            webView.element = null

            Logger2.log("Client rendering WebView loading timed out, not responding after $timeoutSeconds seconds")

            if (!service.cancel(requestId))
                service.retryOnServer(intent)
        }
    }
}
