/*
 * Posts folder automation progress, labelled with the folder's name, then always asks for a
 * project refresh for the given folder id.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.Event
import com.dorderio.app.model.Folder

internal fun TemplateAutomation.postFolderAutoCreationProgress(
    progressPercent: Int?,
    message: AutomationMessage?,
    folder: Folder?,
    folderId: Long,
) {
    // A null percentage skips the progress event but not the refresh.
    progressPercent?.let {
        Event(
            "cmdAutomationProgress",
            text = folder?.name,
            value = it,
            payload = message,
        ).postDelayed(0L)
    }

    Event("cmdRefreshProjects", data = folderId).postDelayed(0L)
}
