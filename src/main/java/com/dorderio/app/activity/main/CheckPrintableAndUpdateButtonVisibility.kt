/*
 * Fetches the open design from the server by its encoded id, stores its is_printable flag on the
 * project, saves the project and refreshes the editor actions.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.updateProject
import org.json.JSONObject

suspend fun DesignEditorActivity.checkPrintableAndUpdateButtonVisibility() {
    val response = repository.request(
        endpoint = "brand/designs/${project!!.encodedId}",
        authorization = ServerConfig.serverKey
    )
    // A null result changes nothing; project must be set before this runs.
    if (response.result != null) {
        project!!.isPrintable = (response.result as JSONObject).getBoolean("is_printable")
        updateProject(this, project!!, updateConstraints = false, updateConstraintsIfChanged = true, repairImages = false)
        updateEditorActions()
    }
}
