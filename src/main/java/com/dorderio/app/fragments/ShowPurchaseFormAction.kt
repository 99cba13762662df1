/*
 * Returns a callback that opens the purchase feedback form, prefilled by AddWorkspacesToJson with
 * the response and workspaces. Nothing happens if there is no activity.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Company
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackForm

internal fun ShowPurchaseFormAction(
    team: Team,
    response: UserDetailsResponse,
    allWorkspaces: List<Company>
) = {
    team.activity?.showFeedbackForm(Support.PURCHASE, initializeJson = AddWorkspacesToJson(response, allWorkspaces))
    Unit
}
