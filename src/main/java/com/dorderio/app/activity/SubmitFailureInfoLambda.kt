/*
 * Fills a diagnostic JSONObject with the failed request params when present, the HTTP status and
 * the response body.
 */
package com.dorderio.app.activity

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

class SubmitFailureInfoLambda(private val joFailedRequestParams: JSONObject?, private val result: ApiResponse<Any?>) :
    ((JSONObject) -> Unit) {
    override fun invoke(jo: JSONObject) {
        joFailedRequestParams?.let { jo.put("request_params", it) }
        jo.put("http_status", result.statusCode)
        val httpResult = result.result
        // When the body is a JSONObject with a "roles" array, only that array is reported. Any
        // other body is stored as a string.
        jo.put("http_result", if (httpResult is JSONObject) httpResult.optJSONArray("roles") ?: httpResult else httpResult?.toString())
    }
}
