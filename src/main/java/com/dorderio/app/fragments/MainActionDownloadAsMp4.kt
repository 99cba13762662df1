/*
 * True for SHARE or DOWNLOAD on a project that is both animated and downloadable, when
 * function_download_file is enabled. The selected pages and the flavor are not checked.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFeatureEnabled
import org.json.JSONObject

internal object MainActionDownloadAsMp4 : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        (flow == ExportFlow.SHARE || flow == ExportFlow.DOWNLOAD) && project.isAnimated && project.isDownloadable &&
                isFeatureEnabled("function_download_file", json)
}
