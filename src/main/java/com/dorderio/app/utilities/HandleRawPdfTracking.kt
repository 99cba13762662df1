/*
 * Logs a PDF analytics event, then hands the project on. On success it registers the project's raw
 * PDF on the IO dispatcher, passes the project to the caller's action and closes the progress
 * dialog. On a null project it logs a fill_pages_failed event and only closes the dialog.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.withContextCatching
import java.io.File
import kotlin.math.roundToLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend internal fun handleRawPdfTracking(
    project: Project?,
    eventPrefix: String,
    via: String,
    action: (Project) -> Unit,
    activity: ToolbarActivity
) = if (project == null) {
    Analytics.logEventWithData(
        "$eventPrefix PDF fail", mapOf(
            "via" to via,
            "error" to "fill_pages_failed"
        )
    )

    activity.dismissProgressDialog()
} else {
    // size_mb is the raw PDF file size, read on the IO dispatcher and rounded; if
    // withContextCatching yields null, it is reported as -1.
    Analytics.logEventWithData(
        "$eventPrefix PDF", mapOf(
            "via" to via,
            "pages" to project.printablePageCount.toString(),
            "size_mb" to (withContextCatching(ioDispatcher) { File(project.getRawPdfPath()).sizeInMb().roundToLong() } ?:
            -1L).toString()
        )
    )
    withContext(ioDispatcher) {
        Project.addRawPdfIfNew(project, activity, userPreferences)
    }

    delay(10L) // Short pause before handing the project on
    action(project)
    activity.dismissProgressDialog()
}
