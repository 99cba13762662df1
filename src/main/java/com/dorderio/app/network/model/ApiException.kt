/*
 * Wraps a request failure's cause with its parameters, response and reason, which defaults to
 * "android_error".
 */
package com.dorderio.app.network.model

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

class ApiException(
    cause: Throwable,
    val requestParams: JSONObject?,
    val response: ApiResponse<Any?>,
    val reason: String = "android_error"
) : Exception(cause)
