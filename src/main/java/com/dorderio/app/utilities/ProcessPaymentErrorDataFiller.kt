/*
 * Fills a feedback form's JSON with a payment failure: a fixed reason, the request parameters and
 * the HTTP status.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

class ProcessPaymentErrorDataFiller(
    private val joParams: JSONObject,
    private val result: ApiResponse<Any?>
) : (JSONObject) -> Unit {

    override fun invoke(joData: JSONObject) {
        joData
            .put("reason", "payment_issue")
            .put("data", joParams)
            .put("http_status", result.statusCode)
        val response = result.data
        // Only JSON object bodies are attached; string bodies are dropped.
        if (response is JSONObject) {
            joData.put("response", response)
        }
    }
}
