/*
 * Opens the feedback form with data from SuccessFeedbackJson after a successful user-details load;
 * nothing happens without an activity.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.showFeedbackForm

class SuccessFeedbackAction(
    private val team: Team,
    private val response: UserDetailsResponse.Success
) : () -> Unit {
    override fun invoke() {
        team.activity?.showFeedbackForm(
            jo = SuccessFeedbackJson(response)
        )
    }
}
