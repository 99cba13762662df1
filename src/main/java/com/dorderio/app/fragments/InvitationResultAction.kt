/*
 * Opens the feedback form for an invitation batch that did not fully succeed, passing the
 * per-request responses and the overall result to InvitationResultJson to fill its data; skipped
 * when there is no activity.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showFeedbackForm

import org.json.JSONArray
import org.json.JSONObject

class InvitationResultAction(
    private val team: Team,
    private val batchCreateRequest: List<ApiResponse<*>>,
    private val wholeResult: ApiResponse<JSONArray>
) : () -> Unit {
    override fun invoke() {
        team.activity?.showFeedbackForm(
            jo = InvitationResultJson(batchCreateRequest, wholeResult)
        )
    }
}
