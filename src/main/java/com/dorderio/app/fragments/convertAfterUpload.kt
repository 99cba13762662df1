/*
 * Runs a conversion on the raw PDF of an active upload status, then clears that status's
 * notifications.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.delay

internal suspend fun ConvertFiles.convertAfterUpload(
    status: ConversionStatus,
    toolbarActivity: ToolbarActivity,
    convertAction: PdfConvertService.Action
) {
    val raw = getRawPdf(status.itemId)

    if (status.isActive && raw != null) {
        // After a 100 ms pause the activity is checked again, so nothing runs if the screen
        // stopped being resumed meanwhile.
        delay(100L)

        if (toolbarActivity.isResumed) {
            executeAction(
                convertAction,
                raw
            )

            // Notifications are cancelled one second after executeAction returns.
            delay(1000L)

            cancelNotifications(status)
        }
    }
}
