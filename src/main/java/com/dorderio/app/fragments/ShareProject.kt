package com.dorderio.app.fragments

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Project
import com.dorderio.app.model.TeamMember
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.toJsonRequestBody
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The share check box of a member row: checked shares [project] with [item] (a new permission on
 * the design), unchecked takes the member's permission back. The answers are handled by
 * [addSharedPermission] and [removeSharedPermission] (which also reset the box on failure).
 */
internal fun Team.ViewHolder.shareProject(project: Project, item: TeamMember, isChecked: Boolean) {
    val team = recycler?.fragment as? Team ?: return
    val path = "brand/companies/%1\$s/designs/%2\$d/permissions".format(activeCompanyIdString, project.projectId)

    team.lifecycleScope.launch {
        if (isChecked) {
            val response = team.repository.request(path, JSONObject().put("email", item.email).toJsonRequestBody())
            team.addSharedPermission(this@shareProject, project, item, ApiResponse(response.result as? JSONObject, response.code))
        } else {
            // Nothing recorded for this member means nothing to take back on the server
            val existingPermission = project.permissions?.firstOrNull(PermissionMatchFilterAlt(item)) ?: return@launch
            val response = team.repository.request("$path/${existingPermission.id}", method = MethodType.DELETE)
            team.removeSharedPermission(existingPermission, this@shareProject, project, item, ApiResponse(response.result as? JSONObject, response.code))
        }
    }
}
