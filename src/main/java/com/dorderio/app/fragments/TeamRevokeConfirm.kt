/*
 * Dialog callback that revokes the bound member's invitation through the team, ignoring which
 * dialog fired it.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.model.TeamMember

internal class TeamRevokeConfirm(
    private val team: Team,
    private val item: TeamMember
) : (DialogInterface) -> Unit {
    override fun invoke(di: DialogInterface) {
        team.revokeInvitation(item)
    }
}
