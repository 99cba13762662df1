/*
 * Finishes a delete request by closing the progress dialog, then showing a toast and removing the
 * project locally on success, or a delete error otherwise.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showDeleteError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

internal fun Project.deleteProjectOnServerAndFromFeedResult(activity: ToolbarActivity?, context: Context?, response: ApiResponse<*>) {
    activity?.dismissProgressDialog()

    when (response.code) {
        // A 404 is handled like 204, so a project the server no longer has is still removed
        // locally through deleteAndNotify.
        204, 404 -> {
            activity.showToastRes(R.string.finished)
            context?.deleteAndNotify(this)
        }
        else -> activity?.showDeleteError()
    }
}
