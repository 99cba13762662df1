/*
 * Handles a page image load result. On failure, the project pings the missing "/877/" preview at
 * once. On success, a PDF project that needs online rendering schedules the same ping 1000 ms
 * later through PreviewDelayedRefresh.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Page
import com.dorderio.core.base.runDelayed

class PreviewResultCallback(
    private val editor: DesignEditorActivity,
    private val projectPage: Page
) : (DesignEditorActivity, Boolean) -> Unit {

    override fun invoke(activity: DesignEditorActivity, success: Boolean) {
        if (!success) {
            activity.project?.pingMissing(
                editor,
                activity.currentPage,
                projectPage,
                "/877/"
            )
        } else if (
            activity.project?.isPdf() == true &&
            activity.project?.requiresOnlineRendering() == true
        ) {
            runDelayed(1000L, PreviewDelayedRefresh(activity, editor, projectPage))
        }
    }
}
