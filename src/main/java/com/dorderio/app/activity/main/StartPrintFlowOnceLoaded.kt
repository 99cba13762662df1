/*
 * Starts the print flow once the activity is on printPage with a project loaded. On that page
 * without a project, it shows the project error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showProjectError

internal class StartPrintFlowOnceLoaded(
    private val activity: DesignEditorActivity,
    private val printPage: Int?
) : () -> Unit {
    override fun invoke() {
        // When currentPage differs from printPage, neither branch runs and nothing happens.
        if (activity.project != null && activity.currentPage == printPage) activity.startPrintFlow()
        else if (activity.currentPage == printPage) activity.showProjectError()
    }
}
