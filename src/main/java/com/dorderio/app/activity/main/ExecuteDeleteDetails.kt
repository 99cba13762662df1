/*
 * Fills the feedback form's JSON data with a reason of cancel_all_subscriptions_ plus the base
 * reason, such as cancel_all_subscriptions_delete_account, and with the response's HTTP status and
 * result; put replaces any existing keys of those names.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ExecuteDeleteDetails(
    private val baseReason: String,
    private val response: ApiResponse<JSONObject>
) :
    Lambda<Unit>(1), (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData.put("reason", "cancel_all_subscriptions_$baseReason")
            .put("http_status", response.status)
            .put("http_result", response.result)
    }
}
