package com.dorderio.app.network

import org.json.JSONObject

/** Text forms of JSON values and call results for log lines and reports. */
object JsonHelper {

    /** A call's status with the server's error message (or its body, shortened). */
    fun errorMessage(result: ApiResponse<*>): String = "${result.code}: ${NetworkErrors.message(result.result)}"

    /** [text] escaped as the inside of a JSON string. */
    fun escape(text: String): String = JSONObject.quote(text).removeSurrounding("\"")

    /** [value] as JSON text (shortened for logs). */
    fun stringify(value: Any?): String = NetworkErrors.toLogString(value)
}
