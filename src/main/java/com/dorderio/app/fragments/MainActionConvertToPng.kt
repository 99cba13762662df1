/*
 * True when the flow is CONVERT or the project is a raw PDF in the PDF flavor, and also the
 * project is premium or trial and function_download_file is enabled in json.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isPdfFlavor
import org.json.JSONObject

internal object MainActionConvertToPng : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        (flow == ExportFlow.CONVERT || project.isRawPdf && isPdfFlavor) && project.isPremiumOrTrial &&
                isFeatureEnabled("function_download_file", json)
}
