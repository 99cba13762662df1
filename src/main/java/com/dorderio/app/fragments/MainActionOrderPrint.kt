/*
 * True for SHARE or PRINT on a project that is not a raw PDF when the number of selected pages
 * equals the page count and Action.ORDER_PRINT.check passes. Example: 2 of 3 pages fails.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.widget.Action
import org.json.JSONObject

internal object MainActionOrderPrint : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        (flow == ExportFlow.SHARE || flow == ExportFlow.PRINT) && !project.isRawPdf && selectedPages.size == project.pages.size && Action.ORDER_PRINT.check(project, json, false)
}
