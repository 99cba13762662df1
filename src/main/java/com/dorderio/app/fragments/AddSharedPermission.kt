/*
 * Handles the server's reply to a request granting a team member shared access to a project. If
 * the body yields a Permission, it is added to the project's local permission list and the project
 * is handed to the host activity. Otherwise the member's row checkbox is set back to unchecked,
 * and the user gets either a connection toast or a support offer tagged with the response code and
 * body.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Permission
import com.dorderio.app.model.Project
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.isConnectionErrorCode
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.offerSupport
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import org.json.JSONObject

internal suspend fun Team.addSharedPermission(
    holder: Team.ViewHolder,
    project: Project,
    item: TeamMember,
    result: ApiResponse<JSONObject>
) {
    // Success depends only on the body, not on result.code: missing data, or data that doesn't
    // parse into a Permission, gives null and takes the failure path.
    val permission: Permission? = result.data?.toString()?.fromJsonOrNull(PermissionTypeToken(), "")

    if (permission != null) {
        project.permissions?.add(permission)
        holder.recycler?.hostActivity.updateProject(project)
    } else {
        (holder.recycler?.recyclerView?.findViewHolderForAdapterPosition(
            toAdapterPosition(
                items.indexOf(item)
            )
        ) as? Team.ViewHolder)?.cbShared?.isChecked = false

        if (isConnectionErrorCode(result.code)) {
            holder.recycler?.fragment?.toast(R.string.please_check_your_connection)
        } else {
            holder.recycler?.hostActivity?.offerSupport {
                holder.recycler?.hostActivity?.contactSupport { joData ->
                    joData.put("reason", "team_sharing_add_${result.code}").put("http_result", result.data)
                }
            }
        }
    }
}
