/*
 * True only outside the PDF flavor, for a project whose isPdf is false, in the CONVERT flow, when
 * the project is premium or trial and json enables function_download_file.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isPdfFlavor
import org.json.JSONObject

internal object MainActionConvertToPdf : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        !isPdfFlavor && !project.isPdf && flow == ExportFlow.CONVERT && project.isPremiumOrTrial &&
                isFeatureEnabled("function_download_file", json)
}
