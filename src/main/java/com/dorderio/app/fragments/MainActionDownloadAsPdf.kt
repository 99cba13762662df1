/*
 * True for the DOWNLOAD or PRINT flow when the project is a design and json enables
 * function_download_file. It ignores selectedPages.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFeatureEnabled
import org.json.JSONObject

internal object MainActionDownloadAsPdf : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        (flow == ExportFlow.DOWNLOAD || flow == ExportFlow.PRINT) && project.isDesign &&
                isFeatureEnabled("function_download_file", json)
}
