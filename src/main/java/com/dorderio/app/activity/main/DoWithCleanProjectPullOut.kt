/*
 * Opens the page order pull-out for the current project, with its cache key, current page, preview
 * URL and restrictions as arguments; without a project nothing happens.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.core.util.argumentsBundle
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withArgs as putArguments
import kotlinx.coroutines.flow.update

object DoWithCleanProjectPullOut : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        Screen.PULL_OUT_PAGE_ORDER.create().apply {
            activity.project?.let { project ->
                putArguments(
                    "argProject" to project.getCacheKey(),
                    "argEditorCurrentPage" to activity.currentPage,
                    "argPreviewUrl" to activity.currentPageUrl,
                    "argRestrictions" to activity.restrictions.toString()
                )
                // The restricted template goes into the screen's argument bundle as JSON only when
                // one is set.
                activity.restrictedTemplate?.let { template ->
                    argumentsBundle(this).putString("argRestrictedTemplate", template.toJson())
                }

                activity.showPullOut(this, true)
                // Once the pull-out is shown, the bottom bar switches to the pages action and a
                // nested-scrolling lock event follows after 200 ms.
                activity.bottomBarActionFlow.update { EditorBottomBarAction.PAGES }

                Event("cmdToggleNestedScrollingLock", flag = true).postDelayed(200L)
            }
        }
    }
}
