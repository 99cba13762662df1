/*
 * Records a cancelled PDF operation: it removes the file if it sits in the temp folder and logs a
 * failure event.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.deleteIfInTempFolder
import java.io.File
import kotlin.jvm.internal.Ref

private fun logRawPdfCancelled(
    file: File?,
    eventPrefix: String,
    via: String,
    heavyProcessing: Ref.BooleanRef
) {
    file?.deleteIfInTempFolder(null)
    Analytics.logEvent(
        "$eventPrefix PDF fail",
        mapOf(
            "via" to via,
            "error" to when {
                // FileDownloadStarted sets this flag once a download has begun.
                heavyProcessing.element -> "cancelled_download"
                else -> "cancelled"
            }
        )
    )
}
