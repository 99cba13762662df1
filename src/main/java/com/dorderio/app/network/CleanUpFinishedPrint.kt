/*
 * Ends the print adapter's job, deletes the written PDF, requests a server retry and reports a
 * null file. This is the same cleanup as the timeout path, but it runs at once on the caller's
 * dispatcher.
 */
package com.dorderio.app.network

import android.content.Intent
import android.net.Uri
import android.print.PrintDocumentAdapter
import com.dorderio.core.util.deleteContent
import java.io.File

internal suspend fun cleanUpFinishedPrint(
        printAdapter: PrintDocumentAdapter,
        service: DownloadProjectService,
        pdfFile: File,
        externalUri: Uri?,
        intent: Intent,
        callback: suspend (File?) -> Unit
) {
    printAdapter.onFinish()
    externalUri.deleteContent(service.contentResolver, pdfFile)
    service.retryOnServer(intent)
    callback(null)
}
