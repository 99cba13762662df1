/*
 * Handles the Yes button of the attach-design-info alert by sending the feedback report with the
 * log file and every other value it was built with.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import java.io.File
import org.json.JSONObject

internal class AttachDesignInfoYes(
    private val logFile: File?,
    private val activity: DesignEditorActivity,
    private val reason: String?,
    private val joData: JSONObject?,
    private val pageId: Long,
    private val error: String?
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        FeedbackLogCallback.sendFeedbackReport(logFile, activity, reason, joData, pageId, error)
    }
}
