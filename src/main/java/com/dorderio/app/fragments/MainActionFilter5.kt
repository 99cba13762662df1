/*
 * True in the SHARE flow for a project that is not a raw PDF when json enables
 * function_download_file. Premium status is not checked.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFeatureEnabled
import org.json.JSONObject

internal object MainActionFilter5 : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        flow == ExportFlow.SHARE && !project.isRawPdf && isFeatureEnabled("function_download_file", json)
}
