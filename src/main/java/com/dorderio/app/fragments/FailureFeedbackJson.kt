/*
 * Fills feedback data for a failed user-details load: the reason embeds the status (500 gives
 * "team_sharing_load_500", null gives "team_sharing_load_null"), and the error result is added
 * only when the response is a Fail.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.model.UserDetailsResponse

import org.json.JSONObject

class FailureFeedbackJson(
    private val status: Int?,
    private val response: UserDetailsResponse
) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData
            .put("reason", "team_sharing_load_$status")
            .put("http_result", (response as? UserDetailsResponse.Fail)?.errorResult)
    }
}
