/*
 * Progress callback for the render WebView, invoked with a value from 0 to 100 while the current
 * URI loads. Until that URI is marked finished, it reports scaled overall progress through
 * reportProgress. At 100 it marks the URI finished and injects JavaScript that calls
 * Android.onPageLoaded once the document is, or becomes, complete. If cancel succeeds, it destroys
 * and clears the WebView instead.
 */
package com.dorderio.app.network

import android.webkit.WebView
import com.dorderio.app.activity.main.OrderPrintViews
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import kotlin.jvm.internal.Ref

/** Used in [DownloadProjectService.renderOnClient] */
class WebViewLoadingProgress(
    val progressFinishedUris: MutableSet<String>,
    val loadingUri: Ref.ObjectRef<String>,
    val webView: Ref.ObjectRef<WebView?>,
    val webViewError: Ref.BooleanRef,
    val service: DownloadProjectService,
    val requestId: String,
    val pages: IntArray,
    val loadingIndexInPages: Ref.IntRef,
    val loadedSvgs: Ref.BooleanRef,
    val svgDataForPage: Map<Long, SvgData>,
    val fontSources: Ref.IntRef,
    val waitingFonts: Ref.IntRef,
    val imageUrlsToReplace: Ref.IntRef,
    val waitingUrlReplacements: Ref.IntRef,
    val inProgressSnackbarWasShown: Ref.BooleanRef,
    val progressUpdated: BooleanArray,
    val project: Project
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // Once the URI is in progressFinishedUris, later progress calls for it are ignored, so the
        // 100 step runs once per URI.
        if (loadingUri.element !in progressFinishedUris) {
            if (webView.element == null && !webViewError.element) service.setUriFilterActive(
                true
            )

            if (!service.cancel(requestId)) {
                if (!webViewError.element) {
                    val page = pages[loadingIndexInPages.element]
                    reportProgress(
                        service,
                        requestId,
                        loadedSvgs,
                        svgDataForPage,
                        pages,
                        fontSources,
                        waitingFonts,
                        imageUrlsToReplace,
                        waitingUrlReplacements,
                        inProgressSnackbarWasShown,
                        progressUpdated,
                        project,
                        (progress * 0.9f / 200f + loadingIndexInPages.element) / pages.size,
                        "loading WebView $progress% for page $page - ${loadingUri.element}"
                    )

                    if (progress >= 100) {
                        progressFinishedUris += loadingUri.element
                        webView.element?.let {
                            // readyState is checked first because the load event may already have
                            // fired by the time progress reaches 100.
                            OrderPrintViews.runJavascript(
                                it,
                                "if(document.readyState === 'complete') { Android.onPageLoaded(); } else { window.addEventListener('load', function () { Android.onPageLoaded(); }, false); }"
                            )
                        }
                    }
                }
            } else {
                webView.element?.destroy()
                webView.element = null
            }
        }
    }
}
