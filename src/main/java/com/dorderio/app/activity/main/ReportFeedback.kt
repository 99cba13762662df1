/*
 * Sends the feedback report at once when there is no design data; otherwise first asks whether to
 * attach it.
 */
package com.dorderio.app.activity.main

import java.io.File
import org.json.JSONObject

fun DesignEditorActivity.reportFeedback(
    logFile: File?,
    reason: String?,
    joData: JSONObject?,
    pageId: Long,
    error: String?
) {
    when {
        // The size is the JSON text length divided by 1024, rounded down, so 3000 characters show
        // as "2 KB".
        joData != null -> showAttachDesignInfoDialog("${(joData.toString().length / 1024)} KB", logFile, reason, joData, pageId, error)
        else -> FeedbackLogCallback.sendFeedbackReport(logFile, this, reason, joData, pageId, error)
    }
}
