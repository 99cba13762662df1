/*
 * Enumerates export flows and reports each export to analytics.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.nameLowercase

enum class ExportFlow {
    SHARE, DOWNLOAD, CONVERT, PRINT, SCHEDULE;

    fun logExport(from: String) {
        Analytics.logEvent(
            "Export",
            mapOf("from" to if (this == SHARE) from else "${from}_${nameLowercase}")
        )
    }
}
