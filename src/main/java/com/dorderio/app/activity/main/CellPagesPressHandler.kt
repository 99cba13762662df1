/*
 * Handles a press on a project's pages action. Items that are not a Project open directly, and raw
 * PDFs go to the normal view press. Every other project shows the page order screen once formats
 * are available or the device is online.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem

import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import kotlinx.coroutines.withContext

class CellPagesPressHandler(private val project: ProjectItem, private val projects: Projects) {
    suspend operator fun invoke() {
        if (project !is Project) {
            projects.openProject(project)
            return
        }

        if (project.isRawPdf) {
            projects.onProjectViewPress(project)
            return
        }

        // The formats check runs on the IO dispatcher.
        val loaded = withContext(ioDispatcher) { Dorderio.formatsRepository.isLoaded() }

        // Fall back to an online check only when the formats could not be loaded
        if (loaded || projects.isOnlineNow()) {
            // When the formats are not loaded and the device is offline, the press does nothing.
            projects.setMainProgressVisibility(View.VISIBLE)
            projects.activity?.lifecycleScope?.launchOnMain { projects.showPageOrder(project) }
        }
    }
}
