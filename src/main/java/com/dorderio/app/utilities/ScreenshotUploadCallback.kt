/*
 * Upload-result callback for a screenshot: it passes the state, URL and fallback flag with its
 * stored report context to onFallback under the label screenshot, and does not use the localFile
 * path.
 */
package com.dorderio.app.utilities

import android.content.Context
import org.json.JSONObject

internal class ScreenshotUploadCallback(
    private val joData: JSONObject,
    private val context: Context,
    private val ticketId: String,
    private val joParams: JSONObject,
    private val type: Support,
    private val sendFallbackToPremium: Boolean
) : (FileUpload, String, String, Boolean) -> Unit {
        override fun invoke(state: FileUpload, url: String, localFile: String, fallback: Boolean) {
            onFallback(joData, context, ticketId, joParams, type, sendFallbackToPremium, state, url, fallback, "screenshot")
        }
    }
