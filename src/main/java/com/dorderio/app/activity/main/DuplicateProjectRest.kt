/*
 * Handles the server reply to a duplicate request. The body is parsed into a project, its raw JSON
 * is cached under the design URL, it takes the source project's title, and it is added to the
 * default folder. If the body is missing or doesn't parse, a generic error is shown instead. The
 * progress indicator is hidden on both paths.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Project
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.model.addProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.presentations.R
import org.json.JSONObject

internal suspend fun Projects.duplicateProjectRest(project: Project, originalDataKey: String, response: ApiResponse<JSONObject>) {
    // A null body makes data null and leads to the error branch.
    val data = response.body?.toProject(7, 2)
    if (data != null) {
        setMainProgressVisibility(View.GONE)
        putCachedResult(url = ServerConfig.baseUrl() + "brand/companies/${getActiveCompanyIdString()}/designs/${data.getEncodedId()}", jo = response.body)

        data.name = project.title

        // The toast shows only if the data key changed from the one captured when the request
        // began.
        if (dataKey != originalDataKey)
            showFragmentToastRes(this, R.string.finished)

        data.markCreatedWithoutOpening()

        addProject(activity, data, getDefaultFolderId(), true)
    } else {
        setMainProgressVisibility(View.GONE)
        showGenericError()
    }
}
