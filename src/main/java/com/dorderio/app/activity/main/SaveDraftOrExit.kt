/*
 * Chooses how to save. Without event text or without a project, it saves and exits if the flag is
 * true, else saves a draft. Otherwise it runs a DOWNLOAD save action.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

internal class SaveDraftOrExit(private val event: Event, private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        if (event.text == null || activity.project == null) {
            // A null flag counts as false here.
            if (event.flag == true)
                activity.saveAndExit(false)
            else
                activity.save("for draft with watermarked Shutterstock images", false)
        } else {
            activity.performSaveAction(DesignEditorActivity.ActionOnSave.DOWNLOAD, false)
        }
    }
}
