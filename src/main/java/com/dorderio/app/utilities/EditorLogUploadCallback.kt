/*
 * Upload-result callback for the editor log: it forwards the state, URL and fallback flag with its
 * stored report context to onFallback under the label editorLog, and ignores the file argument.
 */
package com.dorderio.app.utilities

import android.content.Context
import org.json.JSONObject

internal class EditorLogUploadCallback(
    private val joData: JSONObject,
    private val context: Context,
    private val ticketId: String,
    private val joParams: JSONObject,
    private val type: Support,
    private val sendFallbackToPremium: Boolean
) : (FileUpload, String, String, Boolean) -> Unit {
    override fun invoke(state: FileUpload, url: String, file: String, fallback: Boolean) {
        onFallback(joData, context, ticketId, joParams, type, sendFallbackToPremium, state, url, fallback, "editorLog")
    }
}
