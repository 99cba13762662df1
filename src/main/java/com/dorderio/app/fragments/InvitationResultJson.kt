package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse

import org.json.JSONArray
import org.json.JSONObject

class InvitationResultJson(
    private val batchCreateRequest: List<ApiResponse<*>>,
    private val wholeResult: ApiResponse<JSONArray>
) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        // Reports the first per-item status other than 201 (created) or 409 (already exists), else the overall status.
        joData
            .put(
                "reason",
                "team_sharing_invitation_${batchCreateRequest.firstOrNull { it.status != 201 && it.status != 409 }?.status ?: wholeResult.status}"
            )
            .put("http_result", wholeResult.result)
    }
}
