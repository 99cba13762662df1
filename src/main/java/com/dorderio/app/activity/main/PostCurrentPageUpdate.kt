/*
 * Callback that posts a cmdUpdateCurrentPage event carrying the editor's project, current page and
 * page URL, with its flag set from fromMoveToPage.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

internal class PostCurrentPageUpdate(private val editor: DesignEditorActivity, private val fromMoveToPage: Boolean) : Function0<Unit> {
    override fun invoke() {
        editor.apply {
            Event(
                "cmdUpdateCurrentPage",
                project = project,
                value = currentPage,
                text = currentPageUrl,
                flag = fromMoveToPage
            ).postDelayed(0L)
        }
    }
}
