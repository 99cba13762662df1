/*
 * Reacts to the result of the WebView print layout step. On success, it opens a file descriptor
 * for the external URI or local PDF file and asks the adapter to write the first page.
 * Cancellation marks the service as render-cancelled, while failure asks the service to retry on
 * the server. Both paths remove partial output and report a null file on the main dispatcher.
 */
package com.dorderio.app.network

import android.net.Uri
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.deleteContent
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.mainDispatcher
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent
import android.print.LayoutResultCallbackCompat

/**
 * The timeout holder is shared with the caller; this class only assigns a new job to it, and the
 * assignment does not cancel any job already held there.
 */
class RenderPdfLayoutResultCallback(
    private val service: DownloadProjectService,
    private val timeout: Ref.ObjectRef<Job?>,
    private val printAdapter: PrintDocumentAdapter,
    private val writeResultCallback: RenderPdfWriteResultCallback,
    private val externalUri: Uri?,
    private val pdfFile: File?,
    private val timeoutSeconds: Long,
    private val intent: Intent,
    private val callback: suspend (File?) -> Unit,
) : LayoutResultCallbackCompat() {
    override fun onLayoutCancelled() {
        // The adapter is finished synchronously before the launched cleanup runs.
        printAdapter.onFinish()
        Logger2.d("Client rendering WebView PDF printing layout cancelled")
        // The flag is set before the coroutine is launched, so it is already visible when this
        // method returns.
        service.setRenderCancelled(true)
        service.scope.launch(mainDispatcher) {
            externalUri.deleteContent(service.contentResolver, pdfFile)
            callback(null)
        }
    }

    override fun onLayoutFailed(error: CharSequence?) {
        printAdapter.onFinish()
        Logger2.d("Client rendering WebView PDF printing layout failed with error: $error")
        service.scope.launch(mainDispatcher) {
            externalUri.deleteContent(service.contentResolver, pdfFile)
            // Unlike cancellation, a layout failure hands the work to server-side rendering before
            // reporting null.
            service.retryOnServer(intent)
            callback(null)
        }
    }

    override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
        // The descriptor is opened on the IO dispatcher; PageRange(0, 0) then asks the adapter to
        // write only the first page.
        launchCatchingAll(
            scope = service.scope,
            context = mainDispatcher,
            feature = {
                val parcelFileDescriptor =
                    withContext(ioDispatcher) { externalUri.openParcelFileDescriptor(service, pdfFile) }

                timeout.element = service.scope.launch(ioDispatcher) {
                    // The timeout job is launched before onWrite is called, so it is already
                    // running while the write proceeds.
                    awaitPrintTimeout(
                        timeoutSeconds,
                        service,
                        printAdapter,
                        pdfFile,
                        externalUri,
                        intent,
                        callback
                    )
                }

                printAdapter.onWrite(
                    arrayOf(PageRange(0, 0)),
                    parcelFileDescriptor,
                    service.cancellationSignal,
                    writeResultCallback
                )
            },
            fallback = { e ->
                // On cancellation only the file is cleaned up
                if (e != null) {
                    service.scope.launch(mainDispatcher) {
                        externalUri.deleteContent(service.contentResolver, pdfFile)

                        // On the JVM, coroutine cancellation uses this same java.util.concurrent
                        // type, so a cancelled scope also skips the server retry and the null
                        // callback.
                        if (e !is CancellationException) {
                            service.retryOnServer(intent)
                            callback(null)
                        }
                    }
                }
            }
        )
    }
}
