/*
 * True for SHARE or DOWNLOAD under isVideoOrSompFlavor when one page is selected, or when the
 * project is animated and downloadable and json enables function_download_file. Example: three
 * selected pages still pass with that flag on.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isVideoOrSompFlavor
import org.json.JSONObject

internal object MainActionAddVideoOverlay : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        (flow == ExportFlow.SHARE || flow == ExportFlow.DOWNLOAD) && (selectedPages.size == 1 || (project.isAnimated && project.isDownloadable && isFeatureEnabled("function_download_file", json))) && isVideoOrSompFlavor
}
