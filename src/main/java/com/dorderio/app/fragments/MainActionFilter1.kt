/*
 * Returns true for every input and ignores all four arguments.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import org.json.JSONObject

internal object MainActionFilter1 : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) = true
}
