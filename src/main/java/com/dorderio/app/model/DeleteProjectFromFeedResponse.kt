/*
 * Finishes a project deletion request by closing the progress dialog and telling the user how it
 * went.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showGenericErrorToast
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

internal fun Project.deleteProjectFromFeedResponse(activity: ToolbarActivity?, context: Context?, response: ApiResponse<*>) {
    activity?.dismissProgressDialog()
    // A 404 is treated like 204, so a project already gone on the server is still removed locally.
    if (response.code == 204 || response.code == 404) {
        activity.showToastRes(R.string.finished)
        context?.deleteAndNotify(this)
    } else
        activity?.showGenericErrorToast()
}
