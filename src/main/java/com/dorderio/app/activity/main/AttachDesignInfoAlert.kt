/*
 * Adds the Yes and No buttons to the attach-design-info alert. Yes sends the feedback report
 * together with the log file. No goes through AttachDesignInfoNo, which sends the report with null
 * in place of the log file.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.presentations.R
import java.io.File
import org.jetbrains.anko.AlertBuilder
import org.json.JSONObject

/**
 * The reason, data, page id and error given to the constructor go unchanged to whichever button
 * handler the user taps.
 */
internal class AttachDesignInfoAlert(
    private val logFile: File?,
    private val activity: DesignEditorActivity,
    private val reason: String?,
    private val joData: JSONObject?,
    private val pageId: Long,
    private val error: String?
) : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>) {
        alertBuilder.positiveButton(
            R.string.yes,
            AttachDesignInfoYes(logFile, activity, reason, joData, pageId, error)
        )
        alertBuilder.negativeButton(
            R.string.no,
            AttachDesignInfoNo(activity, reason, joData, pageId, error)
        )
    }
}
