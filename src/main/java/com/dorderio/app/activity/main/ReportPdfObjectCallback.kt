package com.dorderio.app.activity.main

import org.json.JSONObject

internal class ReportPdfObjectCallback(
    private val activity: DesignEditorActivity,
    private val pageId: Long
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("project_id", activity.projectId)
        json.put("page_id", pageId)
        json.put("reason", "copyright")
    }
}
