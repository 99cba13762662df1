/*
 * Opens the feedback form from the team fragment's activity and fills its data through
 * FailureFeedbackJson; nothing happens when the fragment has no activity.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.showFeedbackForm

class FailureFeedbackAction(
    private val team: Team,
    private val status: Int?,
    private val response: UserDetailsResponse
) : () -> Unit {
    override fun invoke() {
        team.activity?.showFeedbackForm(
            jo = FailureFeedbackJson(status, response)
        )
    }
}
