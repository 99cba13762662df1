package com.dorderio.app.utilities

import android.content.Context
import org.json.JSONObject

// The recent rolling log sent along with a crashed PDF is always reported as a fallback
internal class CrashedPdfRollingLogUploadCallback(
    private val joData: JSONObject,
    private val context: Context,
    private val ticketId: String,
    private val joParams: JSONObject,
    private val type: Support,
    private val sendFallbackToPremium: Boolean
) : (FileUpload, String, String, Boolean) -> Unit {
    /**
     * The incoming flag is ignored and true is passed, so this upload always counts as a fallback,
     * unlike RollingLogRecentUploadCallback.
     */
    override fun invoke(state: FileUpload, url: String, file: String, notUsed: Boolean) {
        onFallback(joData, context, ticketId, joParams, type, sendFallbackToPremium, state, url, true, "rollingLogRecent")
    }
}
