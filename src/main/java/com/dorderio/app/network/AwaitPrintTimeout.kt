/*
 * Waits the given number of seconds, then cancels the service's shared cancellation signal and, on
 * the main dispatcher, ends the print job, deletes the partial PDF, requests a server retry and
 * reports null. Nothing checks whether the write finished, so the caller must cancel this
 * coroutine once it does.
 */
package com.dorderio.app.network

import android.content.Intent
import android.net.Uri
import android.print.PrintDocumentAdapter
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.deleteContent
import com.dorderio.core.util.mainDispatcher
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Cancels the PDF write if it hasn't completed within the timeout and falls back to server rendering
internal suspend fun awaitPrintTimeout(
        timeoutSeconds: Long,
        service: DownloadProjectService,
        printAdapter: PrintDocumentAdapter,
        pdfFile: File,
        externalUri: Uri?,
        intent: Intent,
        callback: suspend (File?) -> Unit
) {
    // For example, 30 seconds becomes a 30000 ms delay; cancelling during this wait skips every
    // step below.
    delay(TimeUnit.SECONDS.toMillis(timeoutSeconds))

    service.cancellationSignal?.cancel()
    Logger2.warn("Client rendering WebView PDF printing write timed out, not responding after $timeoutSeconds seconds")

    // The callback runs on the main dispatcher too.
    withContext(mainDispatcher) {
        printAdapter.onFinish()
        externalUri.deleteContent(service.contentResolver, pdfFile)
        service.retryOnServer(intent)
        callback(null)
    }
}
