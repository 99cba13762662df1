/*
 * Reports the outcome of a crashed-PDF upload, running as the task Anko's doAsync invokes, with
 * every input fixed by the constructor. The PDF result goes to onFallback under the label
 * crashed_pdf, with the URL passed through hideUrl. A COMPLETED state then starts the upload of
 * the recent rolling log.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.core.util.Logger2
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

internal class CrashedPdfAsyncTask(
    private val url: String,
    private val hasProjectConsent: Boolean,
    private val state: FileUpload,
    private val fallback: Boolean,
    private val scope: LifecycleCoroutineScope,
    private val recent: File,
    private val folder: String,
    private val joData: JSONObject,
    private val context: Context,
    private val ticketId: String,
    private val joParams: JSONObject,
    private val type: Support,
    private val sendFallbackToPremium: Boolean
) : (AnkoAsyncContext<LifecycleCoroutineScope>) -> Unit {
    override fun invoke(ac: AnkoAsyncContext<LifecycleCoroutineScope>) {
        Logger2.log("Crashed PDF: ${url.toDisplayUrl(url)}")

        // Without project consent, the PDF result is only logged and is not reported.
        if (hasProjectConsent)
            onFallback(joData, context, ticketId, joParams, type, sendFallbackToPremium, state, url.hideUrl(), fallback, "crashed_pdf")

        // Once the PDF is uploaded, also upload the recent rolling log
        if(state == FileUpload.COMPLETED) {
            // This check reads only state, so the log upload still starts when consent is missing.
            uploadFileToS3WithDefaults(scope, recent.wrapInHtmlTempFile(), folder,
                    callback = CrashedPdfRollingLogUploadCallback(joData, context, ticketId, joParams, type, sendFallbackToPremium))
        }
    }
}
