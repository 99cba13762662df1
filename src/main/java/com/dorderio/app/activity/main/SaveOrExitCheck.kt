/*
 * Picks the save path from the event: a named save action, save-and-exit, or a plain save.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

internal class SaveOrExitCheck(
    private val event: Event,
    private val activity: DesignEditorActivity
) : () -> Unit {
    override fun invoke() {
        // Non-empty text wins over the flag, and a null flag counts as false.
        if (event.text?.isNotEmpty() == true)
            // Enum valueOf throws IllegalArgumentException if the text names no ActionOnSave
            // constant.
            activity.performSaveAction(DesignEditorActivity.ActionOnSave.valueOf(event.text!!), false)
        else if (event.flag == true)
            activity.saveAndExit(false)
        else
            activity.save("after clearing stale shopping cart because user has already licensed all content", false)
    }
}
