/*
 * True for SHARE or DOWNLOAD on a premium-or-trial project with function_download_file enabled.
 * The last clause rejects only a raw PDF in the PDF flavor, and each other mix of the two passes.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isPdfFlavor
import org.json.JSONObject

internal object MainActionFilter6 : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        (flow == ExportFlow.SHARE || flow == ExportFlow.DOWNLOAD) && project.isPremiumOrTrial &&
                isFeatureEnabled("function_download_file", json) && (!project.isRawPdf || !isPdfFlavor)
}
