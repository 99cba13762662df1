/*
 * True in the SHARE flow when the project's canShareOnline() returns true. json and selectedPages
 * are not consulted.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import org.json.JSONObject

internal object MainActionFilter12 : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        flow == ExportFlow.SHARE && project.canShareOnline()
}
