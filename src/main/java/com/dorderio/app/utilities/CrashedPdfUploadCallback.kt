/*
 * Takes the crashed-PDF upload result and hands its handling to Anko's doAsync as a
 * CrashedPdfAsyncTask, which reports the result and may start a log upload.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import java.io.File
import org.json.JSONObject
import org.jetbrains.anko.doAsync

internal class CrashedPdfUploadCallback(
    private val scope: LifecycleCoroutineScope,
    private val hasProjectConsent: Boolean,
    private val recent: File,
    private val folder: String,
    private val joData: JSONObject,
    private val context: Context,
    private val ticketId: String,
    private val joParams: JSONObject,
    private val type: Support,
    private val sendFallbackToPremium: Boolean
) : (FileUpload, String, String, Boolean) -> Unit {
    override fun invoke(state: FileUpload, url: String, file: String, fallback: Boolean) {
        // The local file path is not passed on, because the task needs only url, state and
        // fallback from the callback arguments.
        scope.doAsync(task = CrashedPdfAsyncTask(url, hasProjectConsent, state, fallback, scope, recent, folder, joData, context, ticketId, joParams, type, sendFallbackToPremium))
    }
}
