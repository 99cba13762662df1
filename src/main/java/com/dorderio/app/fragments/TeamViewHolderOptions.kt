/*
 * Click handler that casts the team item at the position to TeamMember and opens the user options
 * dialog with its company id and membership id.
 */
package com.dorderio.app.fragments

import com.dorderio.core.util.withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.TeamMember

private class TeamViewHolderOptions(private val team: Team) : (Int) -> Unit {
    override fun invoke(position: Int) {
        val entry = team.items[position] as TeamMember

        team.toolbarActivity?.showDialogFragment(
            DialogScreen.USER_OPTIONS.create().withArgs(
                "argCompanyId" to entry.companyId,
                "argUserId" to entry.id
            ),
            false
        )
    }
}
