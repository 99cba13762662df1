/*
 * Shows the question whether to attach the design info, with the size string filled into its
 * message under the attach title. AttachDesignInfoAlert adds the Yes and No buttons, and each of
 * them sends the report.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.alertCompatMessage
import com.dorderio.core.util.showAlertCompat
import com.dorderio.presentations.R
import java.io.File
import org.json.JSONObject

internal fun DesignEditorActivity.showAttachDesignInfoDialog(
    sizeString: String,
    logFile: File?,
    reason: String?,
    joData: JSONObject?,
    pageId: Long,
    error: String?
) = showAlertCompat(
    alertCompatMessage(com.dorderio.core.base.getString(R.string.would_you_like_to_attach_the_design_info_incurring_s_q,
        sizeString), getTextResource(R.string.attach_design_info_q), AttachDesignInfoAlert(logFile, this, reason, joData, pageId, error))
)
