/*
 * Adds to the given JSON object a reason containing the response code, and the response data as
 * http_result.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

class RevokeInvitationLogger(private val response: ApiResponse<JSONObject>) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData
            .put("reason", "team_sharing_revoke_${response.code}")
            .put("http_result", response.data)
    }
}
