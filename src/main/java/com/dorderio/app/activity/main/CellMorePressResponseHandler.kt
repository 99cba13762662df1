/*
 * Callback for the result of preparing a project's options. On success it shows the options with
 * the response data. On failure it hides the main spinner and shows a generic error toast.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class CellMorePressResponseHandler(
    private val projects: Projects,
    private val project: ProjectItem,
    private val response: ApiResponse<JSONObject>
) : Lambda<Unit>(1), Function1<Boolean, Unit> {

    override fun invoke(success: Boolean) {
        if (success)
            projects.showProjectOptions(project, response.data)
        else {
            projects.setMainProgressVisibility(View.GONE)

            projects.showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
    }
}
