/*
 * WebViewClient for the render WebView that records finished page URLs and turns load errors into
 * a single shared failure. Both onReceivedError overloads funnel into reportError. reportError
 * classifies the code and logs it. Then, under the shared lock, it sets the error flag once,
 * destroys the WebView and schedules ReceivedErrorAction unless cancel succeeds.
 */
package com.dorderio.app.network

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.app.model.Project
import com.dorderio.core.base.runOnUi
import com.dorderio.core.util.Logger2
import java.util.Collections
import kotlin.jvm.internal.Ref

class RenderWebViewClient(
    val project: Project,
    val pages: IntArray,
    val pageIndex: Ref.IntRef,
    val lock: Any,
    val webViewError: Ref.BooleanRef,
    val webView: Ref.ObjectRef<WebView?>,
    val service: DownloadProjectService,
    val requestId: String,
    val intent: Intent
) : WebViewClient() {

    /** The pages this WebView finished loading (loadNextUriTimeout waits for the one pending). */
    val loadedUris: MutableSet<String> = Collections.synchronizedSet(HashSet())

    override fun onPageFinished(view: WebView?, url: String?) {
        url?.let(loadedUris::add)
    }

    fun reportError(failingUrl: String?, description: CharSequence?, code: Int) {
        val unrecoverable: Boolean

        // Connection, timeout and host-lookup codes give unrecoverable = false and only a warning.
        // Every other code, including -1 when the error is null, is logged as an error with
        // unrecoverable = true.
        when (code) {
            WebViewClient.ERROR_CONNECT,
            WebViewClient.ERROR_TIMEOUT,
            WebViewClient.ERROR_HOST_LOOKUP -> {
                failingUrl?.let(NetworkErrors::report)

                unrecoverable = false

                Logger2.warn(Exception("Client rendering WebView Connection Error: $code -- $description : $failingUrl"))
            }

            else -> {
                unrecoverable = true

                Logger2.error(
                    Exception(
                        "Client rendering WebView Error for page ID ${
                            project.pages[pages[pageIndex.element]].id
                        }: $code -- $description : $failingUrl"
                    )
                )
            }
        }

        synchronized(lock) {
            // Only the first error passes this check; later errors are logged but change nothing.
            if (!webViewError.element) {
                webViewError.element = true

                webView.element?.destroy()
                webView.element = null

                if (!service.cancel(requestId))
                    runOnUi(0L, ReceivedErrorAction(unrecoverable, service, intent, requestId, project))
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) =
        reportError(failingUrl, description, errorCode)

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource errors are ignored, while a null request still counts as a main-frame error.
        if (request?.isForMainFrame == false) return
        val failingUrl = request?.url?.toString()

        reportError(failingUrl, error?.description, error?.errorCode ?: -1)
    }
}
