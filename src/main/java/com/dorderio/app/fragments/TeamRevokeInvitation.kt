/*
 * Handles the server reply to revoking a team member's invitation. On 204 or 404 it removes the
 * member from the cached industry member list, recomputes Cache.teamSize, refreshes the team view
 * and, when the member should also leave projects, strips them from cached project permissions and
 * saves each changed project. Any other code rechecks the member's shared checkbox, then shows a
 * connection toast or a contact and feedback path.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import org.json.JSONObject

private fun Team.onRevokeInvitationResponse(item: TeamMember, response: ApiResponse<JSONObject>) {
    when {
        // A 404 is handled the same as 204, so the local lists are cleaned up either way.
        response.code == 204 || response.code == 404 -> {
            // Cache.teamSize becomes null when no list is cached for this user. It also becomes
            // null when the company has an account manager, or when the old teamSize equals
            // memberCount + 1. For example, with memberCount 4 and teamSize 5 the result is null;
            // otherwise it is nextMemberNumber minus one.
            Cache.teamSize = Cache.industryMembers[item.userId]?.run {
                removeAll { item.isMatchingItem(it) }
                val activeCompany = getActiveCompany()
                val maxUsers = Cache.teamSize
                if (activeCompany?.hasAccountManager != true && (maxUsers == null || maxUsers != AppInfo.memberCount + 1))
                    Cache.nextMemberNumber?.minus(1)
                else
                    null
            }

            notifyDataChanged()

            if (item.shouldRemoveFromProjects()) {
                // Drop the member from the permissions of every cached project and of the current one
                Cache.projectLists.asSequence().flatMap { it.value }.forEach { project ->
                    if (project.permissions?.removeAll { item.isItemInPermissions(it) } == true) {
                        // Only projects whose permission list actually changed are saved.
                        activity.updateProject(project)
                    }
                }

                if (project?.permissions?.removeAll { item.isItemInProjectPermissions(it) } == true) {
                    activity.updateProject(project!!)
                }
            }
        }
        else -> {
            // If the row is off-screen, no ViewHolder is found and nothing is changed.
            recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(item))).let { it as? Team.ViewHolder }?.cbShared?.isChecked = true

            when {
                NetworkErrors.isNoConnection(response.code) -> {
                    showFragmentToastRes(R.string.please_check_your_connection)
                }
                else -> {
                    activity?.showSuggestContactDialog {
                        activity?.showFeedbackForm { RevokeInvitationLogger(response)(it) }
                    }
                }
            }
        }
    }
}
