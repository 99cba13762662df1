/*
 * Fills a feedback JSON object for a failed license request with the reason, the request
 * parameters and response via putRequestAndResponse, and the error's details.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.errorDetails
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.Logger2
import org.json.JSONObject

internal class ObtainLicenseErrorFeedback(private val reason: String, private val e: Throwable, private val joParams: JSONObject, private val response: ApiResponse<*>) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData.put("reason", reason)
        joData.putRequestAndResponse(joParams, response)
        joData.put("error", errorDetails(Logger2.errorString(e)))
    }
}
