/*
 * Runs after a save completes. An edited page is first added to the loaded pages. The
 * argPrintRepairProject extra decides whether the print-repair check or the normal saveAllowed
 * check applies. If there is a pending action but no project, it calls saveAllowed and shows a
 * support toast instead.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R

/**
 * Runs after a page was saved: performs the pending save action if saving is allowed.
 */
internal class SaveFinished(
    private val wasEdited: Boolean,
    private val activity: DesignEditorActivity,
    private val project: Project?
) : () -> Unit {
    override fun invoke() {
        if (wasEdited)
            activity.addCurrentPageToLoaded()

        if (activity.intent.getBooleanExtra("argPrintRepairProject", false).let { printRepair ->
            if (printRepair) activity.printRepairSaveAllowed() else activity.saveAllowed()
        }) {
            activity.actionOnSave?.let { action ->
                if (project != null)
                    activity.performSaveAction(action, true)
                else {
                    activity.saveAllowed()
                    showToastMessage(activity, getString(R.string.something_went_wrong_please_contact_s, getTextResource(R.string.support_at_app_com)))
                }
            }
        }

        // Cleared on every path, including when saving was not allowed, so a later call finds no
        // stale action to perform.
        activity.actionOnSave = null
    }
}
