package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.app.model.updateProject
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import kotlinx.coroutines.withContext

/**
 * Shows the main progress first; every exit path hides it again, both the failed reload and the
 * formats fetch.
 */
suspend fun Formats.refreshFormats() {
    setMainProgressVisibility(View.VISIBLE)

    val project = project

    // A project that needs a reload is refetched before formats, so the formats refresh never runs
    // against stale project data.
    if (project?.needsReload() == true) {
        val reloadedProject = designRepository.api.fetchProject(project.encodedId)

        // A failed reload aborts the whole refresh. Formats are not fetched for a project that
        // could not be loaded.
        if (reloadedProject == null) {
            setMainProgressVisibility(View.GONE)
            showErrorMessage(R.string.we_could_not_process_your_request_at_this_time)
            return
        }

        this.project = reloadedProject
        activity.updateProject(reloadedProject)
    }

    with(requireFormatsRepository()) {
        // In the Wattpad flavor, showing all formats fetches them for the fixed "dorderio" company
        // instead of the active company.
        val formats = fetchFormats(companyId = if (showAll && isWattpadFlavor) "dorderio" else getActiveCompanyId())
        setMainProgressVisibility(View.GONE)

        if (formats.success) {
            // Updating the formats runs on the default dispatcher, so it stays off the main
            // thread.
            withContext(defaultDispatcher) { updateFormatsInBackground() }

            if (toolbarActivity?.isResumed == true)
                TemplateAutomation.resumeDownloads(activity ?: return, silent = true)

            // When more pages remain, the fragment stays busy rather than notifying the visible
            // fragments with a partial list.
            if (formats.hasMore)
                setBusy(true)
            else
                notifyVisibleFragments()
        } else {
            showFragmentToastRes(R.string.could_not_fetch_templates)
        }
    }
}
