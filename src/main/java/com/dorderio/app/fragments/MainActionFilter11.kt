/*
 * True only in the SHARE flow when hasAnyMicroAppAvailable() is true and the project is a design
 * and not a template. It checks function_share_file, not function_download_file.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasAnyMicroAppAvailable
import com.dorderio.app.utilities.isFeatureEnabled
import org.json.JSONObject

internal object MainActionFilter11 : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        flow == ExportFlow.SHARE && hasAnyMicroAppAvailable() && !project.isTemplate && project.isDesign &&
                isFeatureEnabled("function_share_file", json)
}
