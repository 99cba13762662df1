/*
 * Fills feedback data with the successful load's status in the reason, for example
 * "team_sharing_load_200", and its result as http_result.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.model.UserDetailsResponse

import org.json.JSONObject

class SuccessFeedbackJson(private val response: UserDetailsResponse.Success) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData
            .put("reason", "team_sharing_load_${response.result.status}")
            .put("http_result", response.result.result)
    }
}
