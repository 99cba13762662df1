/*
 * Runs once a page's WebView has finished loading during client-side rendering: it records the
 * loaded URI, reports progress, and asks the service to render that page to a file, passing the
 * result to onWebViewRenderedFile. Both functions share their state through Ref holders, arrays
 * and mutable collections, so the same page index, WebView holder and file list must be passed
 * through every call.
 */
package com.dorderio.app.network

import android.content.Intent
import android.webkit.WebView
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.core.util.Logger2
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Reads the current page from loadingIndexInPages without advancing it; onWebViewRenderedFile
 * advances it only after a file comes back.
 */
suspend fun DownloadProjectService.onWebViewRendered(
    loadedUris: HashSet<String>, loadingUri: Ref.ObjectRef<String>, pages: IntArray,
    loadingIndexInPages: Ref.IntRef,
    project: Project,
    service: DownloadProjectService,
    format: Format,
    zip: Boolean,
    split: Boolean,
    webView: Ref.ObjectRef<WebView>,
    intent: Intent,
    requestId: String,
    quality: String,
    svgDataForPage: Map<Long, SvgData>,
    titleOverride: String?,
    loadedSvgs: Ref.BooleanRef,
    fontSources: Ref.IntRef, waitingFonts: Ref.IntRef, imageUrlsToReplace: Ref.IntRef, waitingUrlReplacements: Ref.IntRef,
    inProgressSnackbarWasShown: Ref.BooleanRef, progressUpdated: BooleanArray,
    files: ArrayList<File>,
    startTimeMs: Long,
    shareToPackage: String,
    printOrder: PrintOrder?,
    waitingForImagesToLoadViaJs: Ref.IntRef,
    timeout: Ref.ObjectRef<Job?>, timeoutSeconds: Long,
    webViewError: Ref.BooleanRef
) {
    loadedUris += loadingUri.element
    // pages holds indices into project.pages, and loadingIndexInPages is the position within that
    // array, so this is a two-step lookup.
    val page = pages[loadingIndexInPages.element]
    val currentPage = project.pages[page]
    Logger2.info("Client rendering finished loading WebView for page $page - ${loadingUri.element}")
    // The extra 0.5 puts progress halfway through the current page, e.g. position 1 of 4 pages
    // gives (1 + 0.5) / 4 = 0.375, with rendering completing the step.
    service.showProgress(
        project,
        requestId,
        (loadingIndexInPages.element + 0.5f) / pages.size.toFloat(),
        "loaded WebView for page $page, now rendering",
        loadedSvgs, svgDataForPage, pages,
        fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements,
        inProgressSnackbarWasShown,
        progressUpdated
    )

    // Only a multi-page PDF or zip that isn't split needs its pages merged afterwards
    val renderDirectlyToExternalFile =
        (format != Format.PDF && !zip) || pages.size == 1 || split

    // Once the WebView holder has been cleared, nothing is rendered and the callback below is
    // never invoked.
    val currentWebView = webView.element ?: return

    // getValue throws if svgDataForPage has no entry for this page's id, so every page in pages
    // must have SVG data prepared before loading.
    service.renderWebViewPage(
        currentWebView,
        intent,
        requestId,
        format,
        quality,
        project,
        pages[loadingIndexInPages.element],
        svgDataForPage.getValue(currentPage.id).forPage(currentPage),
        titleOverride,
        renderDirectlyToExternalFile
    ) { file: File? ->
        onWebViewRenderedFile(file, files, service, loadingIndexInPages, pages, format, page, project, requestId, renderDirectlyToExternalFile, webView, startTimeMs, intent, shareToPackage, printOrder, loadedSvgs, svgDataForPage, fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements, inProgressSnackbarWasShown, progressUpdated, loadingUri, waitingForImagesToLoadViaJs, timeout, timeoutSeconds, loadedUris, webViewError)
    }
}
