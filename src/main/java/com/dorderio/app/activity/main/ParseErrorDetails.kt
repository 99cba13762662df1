/*
 * Fills a feedback payload with diagnostics for a print order response that could not be parsed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.Logger2
import org.json.JSONObject

class ParseErrorDetails(private val response: ApiResponse<JSONObject>, private val joParams: JSONObject) : Function1<JSONObject, Unit> {
    override fun invoke(data: JSONObject) {
        with (data) {
            // The reason embeds the HTTP code, so 406 gives print_order_406; the body is added
            // only when non-null, and error holds a formatted log entry for a synthetic exception.
            put("reason", "print_order_${response.code}")
            put("request_params", joParams)
            put("http_status", response.code)
            response.body?.let { body -> put("http_result", body) }
            put("error", Logger2.format(Logger2.toLogEntry(Exception("Unable to parse print order on ${response.code}"))))
        }
    }
}
