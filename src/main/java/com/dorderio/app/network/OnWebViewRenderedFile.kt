/*
 * Continues after one page has been rendered: a file is collected and the page index advanced,
 * then either the next page's URI is loaded or, after the last page, the WebView is released and
 * the result is delivered. Delivery either hands over the rendered file directly or merges every
 * collected file first, matching the renderDirectlyToExternalFile choice made before rendering. A
 * null file cancels the whole request and leaves the index and file list unchanged.
 */
package com.dorderio.app.network

import android.content.Intent
import android.webkit.WebView
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData
import com.dorderio.app.utilities.mergeFiles as mergeDownloadedFiles
import com.dorderio.core.util.Logger2
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

suspend fun DownloadProjectService.onWebViewRenderedFile(
    file: File?, files: ArrayList<File>, service: DownloadProjectService, loadingIndexInPages: Ref.IntRef, pages: IntArray,
    format: Format, page: Int,
    project: Project, requestId: String, renderDirectlyToExternalFile: Boolean,
    webView: Ref.ObjectRef<WebView>,
    startTimeMs: Long, intent: Intent, shareToPackage: String, printOrder: PrintOrder?,
    loadedSvgs: Ref.BooleanRef, svgDataForPage: Map<Long, SvgData>,
    fontSources: Ref.IntRef, waitingFonts: Ref.IntRef, imageUrlsToReplace: Ref.IntRef, waitingUrlReplacements: Ref.IntRef,
    inProgressSnackbarWasShown: Ref.BooleanRef, progressUpdated: BooleanArray,
    loadingUri: Ref.ObjectRef<String>,
    waitingForImagesToLoadViaJs: Ref.IntRef,
    timeout: Ref.ObjectRef<Job?>, timeoutSeconds: Long,
    loadedUris: HashSet<String>,
    webViewError: Ref.BooleanRef
) {
    if (file != null) {
        files += file
        // Completes the current page's progress step, e.g. position 1 of 4 gives (1 + 1) / 4 =
        // 0.5.
        service.showProgress(
            project,
            requestId,
            (loadingIndexInPages.element + 1) / pages.size.toFloat(),
            "rendered $format for page $page",
            loadedSvgs, svgDataForPage, pages,
            fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements,
            inProgressSnackbarWasShown,
            progressUpdated
        )
    }

    if (file == null) {
        // The index has not been advanced yet, so this logs the id of the page that failed.
        Logger2.error("Client rendering failed to render $format for page $page with ID ${project.pages[pages[loadingIndexInPages.element]].id}")
        service.cancel(requestId)
    } else {
        // Advanced only on success, so the next loadNextUri call or the completion check sees the
        // following page.
        ++loadingIndexInPages.element

        if (loadingIndexInPages.element < pages.size) {
            service.loadNextUri(pages, loadingIndexInPages, project, loadingUri, svgDataForPage,
                waitingForImagesToLoadViaJs, webView,
                timeout, timeoutSeconds, loadedUris, webViewError, requestId, intent)
        } else {
            Logger2.info("Client rendering finished to render $format for all pages" +
                    (", trying to complete download request now".takeIf { renderDirectlyToExternalFile } ?: ""))
            // Destroying the WebView and clearing the holder makes any later onWebViewRendered
            // call return before rendering.
            webView.element?.destroy()
            webView.element = null

            if (renderDirectlyToExternalFile) {
                Logger2.debug("Client rendering completing download request after ${(System.currentTimeMillis() - startTimeMs) / 1e3} seconds")
                // Passes the last rendered file's path and name together with the whole file list;
                // with a single page these are the same file.
                service.startDownloadOrShareDirectly(intent, format, file.path, file.name, shareToPackage, printOrder, requestId, files)
            } else {
                service.showProgress(
                    project,
                    requestId,
                    1f,
                    "rendered $format for all pages, merging ${files.size} files",
                    loadedSvgs, svgDataForPage, pages,
                    fontSources, waitingFonts, imageUrlsToReplace, waitingUrlReplacements,
                    inProgressSnackbarWasShown,
                    progressUpdated
                )

                // Merges all page files under the project title in the service scope, with
                // onWebViewRenderedMerge built here to finish the download or share once merging
                // is done.
                service.mergeDownloadedFiles(files, project.title, service.scope, onWebViewRenderedMerge(startTimeMs, service, intent, format, shareToPackage, printOrder, requestId))
            }
        }
    }
}
