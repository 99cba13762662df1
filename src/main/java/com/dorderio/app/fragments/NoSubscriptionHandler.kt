/*
 * Refreshes the team data, then shows a contact-error dialog: dismissing it finishes the activity,
 * and contacting opens a purchase form filled with the workspace data.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Company
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.showContactErrorDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

private suspend fun NoSubscriptionHandler(
    team: Team,
    scope: CoroutineScope,
    response: UserDetailsResponse,
    allWorkspaces: List<Company>,
) {
    team.notifyDataChanged()

    team.activity?.showContactErrorDialog(
        "team_sharing_no_subscription",
        onDismiss = FinishActivityAction(team),
        onContactClick = ShowPurchaseFormAction(team, response, allWorkspaces)
    )

    // Cancels the scope, so its coroutines stop at their next suspension point.
    scope.cancel()
}
