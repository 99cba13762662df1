/*
 * Handles success and failure the same way as the response-based handler. The difference is that
 * the options are shown with a restrictions object passed in directly, not taken from an API
 * response.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.ProjectItem
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class CellMorePressRestrictionsHandler(
    private val projects: Projects,
    private val project: ProjectItem,
    private val restrictions: JSONObject
) : Lambda<Unit>(1), Function1<Boolean, Unit> {

    override fun invoke(success: Boolean) {
        if (success)
            projects.showProjectOptions(project, restrictions)
        else {
            projects.setMainProgressVisibility(View.GONE)

            projects.showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
    }
}
