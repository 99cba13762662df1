/*
 * Handles the server's reply to a request revoking a team member's shared access to a project. A
 * 204 or 404 counts as success, so the permission is removed locally and the project is handed to
 * the host activity. Any other code sets the member's row checkbox back to checked and shows
 * either a connection toast or a support offer tagged with the code and body.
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
import com.dorderio.core.util.toast
import com.dorderio.presentations.R
import java.net.HttpURLConnection
import org.json.JSONObject

internal suspend fun Team.removeSharedPermission(
    existingPermission: Permission?,
    holder: Team.ViewHolder,
    project: Project,
    item: TeamMember,
    result: ApiResponse<JSONObject>
) {
    // Accepting 404 lets the local list drop a permission that the server no longer holds, rather
    // than reporting an error for it.
    if (result.code == HttpURLConnection.HTTP_NO_CONTENT ||
        result.code == HttpURLConnection.HTTP_NOT_FOUND // Already deleted or never added
    ) {
        project.permissions?.remove(existingPermission)
        holder.recycler?.hostActivity.updateProject(project)
    } else {
        (holder.recycler?.recyclerView?.findViewHolderForAdapterPosition(
            toAdapterPosition(
                items.indexOf(item)
            )
        ) as? Team.ViewHolder)?.cbShared?.isChecked = true

        if (isConnectionErrorCode(result.code)) {
            holder.recycler?.fragment?.toast(R.string.please_check_your_connection)
        } else {
            holder.recycler?.hostActivity?.offerSupport {
                holder.recycler?.hostActivity?.contactSupport { joData ->
                    joData.put("reason", "team_sharing_remove_${result.code}").put("http_result", result.data)
                }
            }
        }
    }
}
