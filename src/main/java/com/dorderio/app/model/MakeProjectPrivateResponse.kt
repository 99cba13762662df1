/*
 * Applies the result of a request to make a project private: on HTTP 200 it clears the public and
 * team-shared flags and hands the project to the activity's updateProject.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

internal fun Project.makeProjectPrivateResponse(activity: ToolbarActivity, response: ApiResponse<*>) {
    activity.dismissProgressDialog()
    // Only 200 counts as success; any other code leaves both flags unchanged and shows the privacy
    // error.
    if (response.code == 200) {
        activity.showToastRes(R.string.finished)
        isPublic = false
        isTeamShared = false
        activity.updateProject(this)
    } else
        activity.showErrorToast(R.string.could_not_change_privacy)
}
