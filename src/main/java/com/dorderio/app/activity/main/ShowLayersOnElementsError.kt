/*
 * Handles a failure while loading elements: it posts cmdShowLayers with an empty list and an
 * unchanged copy of the current layers, then logs an editor_error event with the stack trace.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.core.util.stackTraceString

/**
 * Posts a cmdShowLayers event without selection and logs the error.
 */
class ShowLayersOnElementsError(private val activity: DesignEditorActivity) : (Throwable) -> Unit {


    override fun invoke(error: Throwable) {
        Event(
            "cmdShowLayers", null, 0, null, ArrayList<EditorElement>(), activity.layers.toMutableList(),
            null, null, null, false
        ).postDelayed(0)
        activity.logEvent("editor_error", error.stackTraceString, null)
    }
}
