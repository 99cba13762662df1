/*
 * Same check as EventWhenProjectLoaded: forwards the event to handleEvent if the activity has a
 * project, else calls handleMissingProject.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.handleMissingProject

internal class EventWhenProjectLoadedAlt(
    private val activity: DesignEditorActivity,
    private val event: Event
) : () -> Unit {
    override fun invoke() {
        if (activity.project != null)
            activity.handleEvent(event)
        else
            handleMissingProject(activity)
    }
}
