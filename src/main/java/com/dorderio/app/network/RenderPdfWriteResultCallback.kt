/*
 * Receives the outcome of writing a WebView's print output to a PDF file and routes it back to the
 * download service. Every handled outcome first calls finish, which cancels the job held in jobRef
 * and closes the print adapter. A cancelled write marks the service cancelled and runs the
 * cancelled-write cleanup. A failure with no message and fewer than four attempts re-renders; any
 * other failure calls deleteContent on the output, hands the request to the server and reports
 * null. A finished write reports the file, and all follow-up work is launched on the service scope
 * with the main dispatcher.
 */
package com.dorderio.app.network

import android.content.Intent
import android.net.Uri
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.webkit.WebView
import com.dorderio.app.model.PageDimensions
import com.dorderio.app.model.Project
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.deleteContent
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import android.print.PdfWriteResultCallback
import java.io.File
import kotlin.jvm.internal.Ref

class RenderPdfWriteResultCallback(
    private val jobRef: Ref.ObjectRef<Job?>,
    private val adapter: PrintDocumentAdapter,
    private val service: DownloadProjectService,
    private val callback: suspend (File?) -> Unit,
    private val file: File,
    private val retryCount: Int,
    private val webView: WebView,
    private val intent: Intent,
    private val requestId: String,
    private val project: Project,
    private val pageCount: Int,
    private val format: PageDimensions,
    private val fileName: String,
    private val split: Boolean,
    private val externalUri: Uri?
) : PdfWriteResultCallback() {

    /**
     * Shared by every callback path so the job and adapter are released before any follow-up work
     * is launched.
     */
    private fun finish() {
        jobRef.element?.cancel()
        adapter.onFinish()
    }

    override fun onWriteCancelled() {
        // A null job counts as not cancelled; if the stored job is already cancelled, this
        // callback does nothing, not even finish.
        if (jobRef.element == null || !jobRef.element!!.isCancelled) {
            finish()
            Logger2.info("Client rendering WebView PDF printing write cancelled")

            service.setCancelled(true)
            service.scope.launch(mainDispatcher) {
                finishCancelledWrite(service, file, externalUri, callback)
            }
        }
    }

    override fun onWriteFailed(error: CharSequence?) {
        finish()
        Logger2.info("Client rendering WebView PDF printing write failed with error: $error")

        // A failure without an error message is retried a limited number of times
        if (error == null && retryCount < 4) {
            // With retryCount 3 a failure without a message still retries, while at 4 or with any
            // message the server fallback below runs.
            service.scope.launch(mainDispatcher) {
                retryRenderPdf(service, webView, intent, requestId, project, pageCount, format, fileName, split, callback, retryCount, file, externalUri)
            }
        } else {
            service.scope.launch(mainDispatcher) {
                externalUri.deleteContent(service.contentResolver, file)
                service.retryOnServer(intent)
                callback(null)
            }
        }
    }

    override fun onWriteFinished(pages: Array<out PageRange>) {
        finish()
        Logger2.debug("Client rendering WebView PDF printing write finished")

        // The file is passed to the callback only after finish has closed the adapter.
        service.scope.launch(mainDispatcher) {
            callback(file)
        }
    }
}
