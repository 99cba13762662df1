/*
 * Handles a failed PDF write by starting the whole render again through the service, with the same
 * target file and URI. Every argument is forwarded unchanged except the retry counter.
 */
package com.dorderio.app.network

import android.content.Intent
import android.net.Uri
import android.print.PrintDocumentAdapter
import android.webkit.WebView
import com.dorderio.app.model.PageDimensions
import com.dorderio.app.model.Project
import java.io.File

suspend fun PrintDocumentAdapter.WriteResultCallback.onWriteFailed(
    service: DownloadProjectService,
    webView: WebView,
    intent: Intent,
    requestId: String,
    project: Project,
    page: Int,
    dimensions: PageDimensions,
    titleOverride: String?,
    toExternalFile: Boolean,
    callback: suspend (File?) -> Unit,
    retryAttempt: Int,
    pdfFile: File?,
    externalUri: Uri?
) {
    // The counter goes up by one on each failure, so renderPdf can see how many attempts came
    // before; a first failure at 0 re-renders with 1.
    service.renderPdf(
        webView,
        intent,
        requestId,
        project,
        page,
        dimensions,
        titleOverride,
        toExternalFile,
        callback,
        retryAttempt + 1,
        pdfFile,
        externalUri
    )
}
