package com.dorderio.app.activity.main

/**
 * Runs after a page was saved when there is no pending save action.
 */
internal class SaveFinishedNoRepair(
    private val wasEdited: Boolean,
    private val activity: DesignEditorActivity
) : () -> Unit {
    override fun invoke() {
        if (wasEdited)
            activity.addCurrentPageToLoaded()

        // Saving is re-enabled only outside print repair, where no repair-specific check applies.
        if (activity.intent.getBooleanExtra("argPrintRepairProject", false).not()) {
            activity.saveAllowed()
        }
    }
}
