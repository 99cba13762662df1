/*
 * Receives JavaScript callbacks from the render WebView and decides when the current page can be
 * rendered. onPageLoaded marks the loading URI finished, and each image callback decrements the
 * shared image counter under lock. tryRenderPage launches onWebViewRendered on the main dispatcher
 * only when both conditions hold. An image failure sets the shared error flag once, drops the
 * WebView and hands off to ImageLoadedTask unless the request was cancelled. The Ref fields are
 * shared state, so their values must stay consistent with the other render callbacks.
 */
package com.dorderio.app.network

import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.core.base.runOnUi
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.mainDispatcher
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * JavaScript interface through which the page loaded in the WebView reports when it and its images have loaded.
 */
class RenderClientBridge(
    val webViewError: Ref.BooleanRef,
    val lock: Any,
    val progressFinishedUris: MutableSet<String>,
    val loadingUri: Ref.ObjectRef<String>,
    val renderJob: Ref.ObjectRef<Job?>,
    val imagesLeft: Ref.IntRef,
    val service: DownloadProjectService,
    val loadedUris: MutableSet<String>,
    val pages: IntArray,
    val pageIndex: Ref.IntRef,
    val project: Project,
    val format: Format,
    val allowShrink: Boolean,
    val allowBleed: Boolean,
    val webView: Ref.ObjectRef<WebView?>,
    val intent: Intent,
    val requestId: String,
    val baseUrl: String,
    val svgDataForPage: Map<Long, SvgData>,
    val title: String,
    val loadedSvgs: Ref.BooleanRef,
    val fontSources: Ref.IntRef,
    val waitingFonts: Ref.IntRef,
    val imageUrlsToReplace: Ref.IntRef,
    val waitingUrlReplacements: Ref.IntRef,
    val inProgressSnackbarWasShown: Ref.BooleanRef,
    val progressUpdated: BooleanArray,
    val outputFiles: MutableList<File>,
    val sharedItemId: Long,
    val shareTitle: String?,
    val printOrder: PrintOrder?,
    val folderId: Long
) {
    @JavascriptInterface
    fun onPageLoaded() {
        Logger2.d("Client rendering onPageLoaded(), ${imagesLeft.element} images left")
        progressFinishedUris += loadingUri.element

        tryRenderPage()
    }

    fun tryRenderPage() {
        // Once any callback has flagged an error, no further render is started from here.
        if (webViewError.element) return

        val noImagesLeft = synchronized(lock) { imagesLeft.element < 1 }
        // The test below 1 treats zero and any negative count alike as no images remaining.
        if (noImagesLeft && loadingUri.element in progressFinishedUris) {    // All images and the page itself have finished loading
            // Cancels whatever job renderJob currently holds before launching onWebViewRendered,
            // which receives the same shared refs.
            renderJob.element?.cancel()
            service.scope.launch(mainDispatcher) { onWebViewRendered(loadedUris, loadingUri, pages, pageIndex, project, service, format, allowShrink, allowBleed, webView, intent, requestId, baseUrl, svgDataForPage, title, loadedSvgs, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, outputFiles, sharedItemId, shareTitle, printOrder, imagesLeft, renderJob, folderId, webViewError) }
        }
    }

    @JavascriptInterface fun onImageLoadSuccess() = onImageLoaded(true)
    @JavascriptInterface fun onImageLoadFail   () = onImageLoaded(false)

    fun onImageLoaded(success: Boolean) {
        if (!success) synchronized(lock) {
            if (!webViewError.element) {
                webViewError.element = true

                val failedView = webView.element
                webView.element = null
                // JavaScript interface methods are not called on the main thread, so destroy is
                // posted to the main dispatcher. The reference is cleared first so other callbacks
                // already see null.
                service.scope.launch(mainDispatcher) { failedView?.destroy() }

                if (!service.cancel(requestId))
                    runOnUi(0L, ImageLoadedTask(service, intent, requestId, project))
            }
        }

        // Postfix decrement yields the count before decrementing: with 3 left it returns 3 and
        // stores 2, and the log then prints 2.
        val imagesLeftBefore = synchronized(lock) {
            imagesLeft.element--
        }

        Logger2.d("Client rendering onImageLoaded(success: $success), ${imagesLeftBefore - 1} left")

        // A failed image never triggers rendering; the error branch above has already handled it.
        if (success)
            tryRenderPage()
    }
}
