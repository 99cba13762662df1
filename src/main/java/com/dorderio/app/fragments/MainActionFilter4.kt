/*
 * True whenever the project is a raw PDF and the build is the PDF flavor, whatever the flow, json
 * or selection.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfFlavor
import org.json.JSONObject

internal object MainActionFilter4 : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        project.isRawPdf && isPdfFlavor
}
