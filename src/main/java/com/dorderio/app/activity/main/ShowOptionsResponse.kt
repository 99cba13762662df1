/*
 * Applies a printability response to a project, saves it and opens its options, or reports an
 * error when the response has no data.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.errorToast
import org.json.JSONObject

private fun Projects.showOptionsWithResponse(project: ProjectItem, restrictions: JSONObject, response: ApiResponse<*>) {
  response.data?.let { data ->
    (project as Project).isPrintable = (data as JSONObject).getBoolean("is_printable")
    updateProject(activity, project)
    showProjectOptions(project, restrictions)
  } ?: run {
    // With no data the options are not shown, so the progress indicator is hidden here.
    setMainProgressVisibility(View.GONE)
    errorToast()
  }
}
