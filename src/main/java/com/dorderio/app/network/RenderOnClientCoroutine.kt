/*
 * Renders the selected project pages on the device in an off-screen WebView. run creates the
 * WebView, attaches a JavaScript interface named "Android", a chrome client and a web view client,
 * and passes all of them the same Ref holders (page index, preview URL, render flag, load job,
 * current SVG id) and concurrent sets, so any change one makes is seen by the others. loadNextUri
 * sizes the view for the current page at 300 dpi, starts a watcher coroutine with a 30-second
 * limit, and loads the page's preview URL. The clients and interface are attached before any URL
 * is loaded, so the first page's callbacks reach them.
 */
package com.dorderio.app.network

import android.content.Intent
import android.graphics.Color
import android.os.CancellationSignal
import android.view.View
import android.webkit.WebView
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.toPixels as convertToPixels
import com.dorderio.core.util.Logger
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.createWebView
import com.dorderio.core.util.mainDispatcher as launchContext
import com.dorderio.core.util.webUri
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class RenderOnClientCoroutine(
    private val service: DownloadProjectService,
    private val shareToPackage: String?,
    private val transparent: Boolean,
    private val webViewLock: Any,
    private val pages: IntArray,
    private val project: Project,
    private val format: Format,
    private val zip: Boolean,
    private val split: Boolean,
    private val intent: Intent,
    private val requestId: String,
    private val quality: String?,
    private val svgDataForPage: Map<Long, SvgData>,
    private val loadedSvgs: Ref.BooleanRef,
    private val fontSources: Ref.IntRef,
    private val waitingFonts: Ref.IntRef,
    private val imageUrlsToReplace: Ref.IntRef,
    private val waitingUrlReplacements: Ref.IntRef,
    private val inProgressSnackbarWasShown: Ref.BooleanRef,
    private val progressUpdated: BooleanArray,
    private val startTimeMs: Long,
    private val printOrder: PrintOrder?
) {
    suspend fun run() {
        // Held in a Ref so that each client, the interface and the watcher share one holder and
        // read the view through element.
        val webView = Ref.ObjectRef<WebView>().apply {
            this.element = service.createWebView(true)
        }
        // IntRef starts at 0, so the first load uses pages[0]; an empty pages array makes
        // loadNextUri throw ArrayIndexOutOfBoundsException.
        var pageIndex = Ref.IntRef()
        val previewUrl = Ref.ObjectRef<String>().apply {
            this.element = ""
        }
        val pagesRenderedSoFar = mutableListOf<File>()
        // Both Wattpad package names map to the single tag "wattpad"; any other or null target
        // gives null, and the raw shareToPackage is still passed to the interface separately.
        val shareToPackageAlt = if (shareToPackage == App.WATTPAD.packageName || shareToPackage == App.WATTPAD_BETA.packageName) "wattpad" else null
        val renderFlag = Ref.BooleanRef()
        val currentSvgId = Ref.IntRef()
        // Concurrent sets, because JavaScript interface methods run on a WebView background thread
        // while client callbacks run on the main thread.
        val fontUrlsWaiting: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
        val injectedUserFontFamilies: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
        val renderedUrls: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
        val loadJob = Ref.ObjectRef<Job>()
        // Each run installs a fresh signal on the service, replacing any earlier one.
        service.cancellationSignal = CancellationSignal()
        // The same 30-second preview limit is passed here and to loadNextUri.
        webView.element?.addJavascriptInterface(
            DownloadProjectService.RenderPageInterface(
                renderFlag,
                webViewLock,
                injectedUserFontFamilies,
                previewUrl,
                loadJob,
                currentSvgId,
                service,
                renderedUrls,
                pages,
                pageIndex,
                project,
                format,
                zip,
                split,
                webView,
                intent,
                requestId,
                quality,
                svgDataForPage,
                shareToPackageAlt,
                loadedSvgs,
                fontSources,
                waitingFonts,
                imageUrlsToReplace,
                waitingUrlReplacements,
                inProgressSnackbarWasShown,
                progressUpdated,
                pagesRenderedSoFar,
                startTimeMs,
                shareToPackage,
                printOrder,
                30L
            )
        , "Android"
        )
        webView.element?.let {
            it.webChromeClient = DownloadProjectService.RenderPageClient(
                fontUrlsWaiting,
                previewUrl,
                webView,
                renderFlag,
                service,
                requestId,
                pages,
                pageIndex,
                loadedSvgs,
                svgDataForPage,
                fontSources,
                waitingFonts,
                imageUrlsToReplace,
                waitingUrlReplacements,
                inProgressSnackbarWasShown,
                progressUpdated,
                project
            )
        }
        webView.element?.setBackgroundColor(if (!transparent) Color.WHITE else Color.TRANSPARENT)
        webView.element?.setWebViewClient(DownloadProjectService.RenderWebViewClient(
            project,
            pages,
            pageIndex,
            webViewLock,
            renderFlag,
            webView,
            service,
            requestId,
            intent
        ))
        // Loads only the page at the current pageIndex; nothing in this class advances the index.
        loadNextUri(
            pages = pages,
            pageIndex = pageIndex,
            project = project,
            previewUrl = previewUrl,
            svgDataForPage = svgDataForPage,
            currentSvgId = currentSvgId,
            webView = webView,
            loadJob = loadJob,
            service = service,
            previewMaxSeconds = 30L,
            renderedUrls = renderedUrls,
            renderFlag = renderFlag,
            requestId = requestId,
            intent = intent
        )
    }

    private suspend fun loadNextUri(
        pages: IntArray,
        pageIndex: Ref.IntRef,
        project: Project,
        previewUrl: Ref.ObjectRef<String>,
        svgDataForPage: Map<Long, SvgData>,
        currentSvgId: Ref.IntRef,
        webView: Ref.ObjectRef<WebView>,
        loadJob: Ref.ObjectRef<Job>,
        service: DownloadProjectService,
        previewMaxSeconds: Long,
        renderedUrls: Set<String>,
        renderFlag: Ref.BooleanRef,
        requestId: String,
        intent: Intent
    ) {
        // pages holds indices into project.pages, not page numbers.
        val page = pages[pageIndex.element]
        val p = project.pages[page]
        // The URL is built on the background dispatcher and assigned after returning to the
        // caller's context.
        previewUrl.element = withContext(backgroundDispatcher) {
            webUri(p.getPreviewUrl()).toString()
        }
        // getValue throws NoSuchElementException if the page key has no entry, so svgDataForPage
        // must cover every page that is rendered.
        val svgData = svgDataForPage.getValue(p.getFirstPageKey())
        currentSvgId.element = svgData.id
        val size = svgData.getDimensions(p)
        // Page size converted to pixels at 300 dpi
        val width = convertToPixels(
            p.getSize(),
            size.bounds.width,
            300.0f
        ).roundToInt()
        // roundToInt rounds ties upward, so 599.5 pixels becomes 600.
        val height = convertToPixels(
            p.getSize(),
            size.bounds.height,
            300.0f
        ).roundToInt()
        // Measures and lays out the view at exactly width by height without a parent layout pass,
        // so the page renders at the 300 dpi output size.
        webView.element?.let { element ->
            element.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            element.layout(0, 0, element.measuredWidth, element.measuredHeight)
        }
        val uri = previewUrl.element
        Logger.d("Client rendering about to load WebView for page $page")
        // The watcher starts before loadUrl so its time limit covers the whole load, and its Job
        // goes into loadJob, which RenderPageInterface also holds.
        loadJob.element = service.scope.launch(
            launchContext,
            block = DownloadProjectService.PageLoadWatcher(previewMaxSeconds, renderedUrls, uri, renderFlag, webView, service, requestId, intent)
        )
        webView.element?.loadUrl(previewUrl.element)
    }
}
