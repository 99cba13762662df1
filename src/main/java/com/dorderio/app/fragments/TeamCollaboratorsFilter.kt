/*
 * Matches members of the given workspace or, even when the workspace id is null, any member with
 * workspace access.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.TeamMember

private class TeamCollaboratorsFilter(val workspaceId: Long?) : (TeamMember) -> Boolean {

    override fun invoke(item: TeamMember): Boolean =
        workspaceId != null && item.companyId == workspaceId || item.hasWorkspaceAccess
}
