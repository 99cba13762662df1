/*
 * Fetches the project again and copies the result back into the activity. A non-null project sets
 * the timestamp and intent cache key, refreshes the page count and updates the cache. Template
 * mode is cleared either way. The follow-up action runs only if a project came back, unless
 * alwaysProceed is set.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.updateCachedProject
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.isRestrictedUser

internal class RefetchProjectBlock(
    private val activity: DesignEditorActivity,
    private val alwaysProceed: Boolean,
    private val andDo: () -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() {
        // projectId must already be set, since the !! throws otherwise.
        fetchProject(activity, activity.projectId!!) { project ->
            activity.project = project

            if (project != null) {
                activity.projectTimestamp = project.folderId
                activity.intent?.putExtra("argProject", project.getCacheKey())
            }

            // Read before clearing, so applyingVersion is reset only for a non-template project
            // whose editor had already loaded.
            val wasTemplate = activity.isTemplate
            activity.isTemplate = false

            if (project != null) {
                if (!wasTemplate && activity.editorLoaded)
                    activity.applyingVersion = false

                activity.updatePageCount()

                updateCachedProject(activity, project, activity.projectTimestamp, true, !isRestrictedUser())
            }

            if (activity.isDuplicate || activity.hasPendingTemplateChange) {
                activity.editorWebView?.executeJs("AppBridge.project.call('refresh_page_info')")
            }

            if (alwaysProceed || activity.project != null)
                andDo()
        }
    }
}
