/*
 * PreviewResultCallback schedules this delayed task. When it runs and the activity is still alive,
 * it asks the project to ping the missing "/877/" preview for the current page.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Page
import com.dorderio.core.util.isAlive

class PreviewDelayedRefresh(
    private val activity: DesignEditorActivity,
    private val editor: DesignEditorActivity,
    private val projectPage: Page
) : () -> Unit {

    override fun invoke() {
        if (activity.isAlive) {
            activity.project?.pingMissing(
                editor,
                activity.currentPage,
                projectPage,
                "/877/"
            )
        }
    }
}
