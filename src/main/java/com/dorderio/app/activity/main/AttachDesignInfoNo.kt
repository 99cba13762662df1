/*
 * Handles the No button of the attach-design-info alert by sending the feedback report with null
 * in place of the log file, keeping every other value.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import org.json.JSONObject

internal class AttachDesignInfoNo(
    private val activity: DesignEditorActivity,
    private val reason: String?,
    private val joData: JSONObject?,
    private val pageId: Long,
    private val error: String?
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        FeedbackLogCallback.sendFeedbackReport(null, activity, reason, joData, pageId, error)
    }
}
