/*
 * Callback that takes a project and opens the viewer on the held activity. It forwards the
 * editing-options choice and the origin flag unchanged.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity

internal class ViewRawPdfProjectLambda(
    private val activity: ToolbarActivity,
    private val showEditingOptions: Boolean?,
    private val isFromThisApp: Boolean
) : (Project) -> Unit {
    override fun invoke(project: Project) {
        activity.openViewerAfterConfig(project, showEditingOptions, isFromThisApp)
    }
}
