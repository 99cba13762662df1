/*
 * Deferred step that passes the event to the activity's handleEvent when a project is loaded, and
 * otherwise calls handleMissingProject.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.handleMissingProject

internal class EventWhenProjectLoaded(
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
