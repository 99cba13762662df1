/*
 * Deferred action that deletes the given element through the activity, forwarding the event's
 * value.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

internal class DeleteElementAction(
    private val activity: DesignEditorActivity,
    private val element: EditorElement,
    private val event: Event
) : () -> Unit {
    override fun invoke() {
        // The safe cast turns a secondaryPayload that is not an Int into null instead of throwing.
        activity.onDeleteElement(
            element,
            event.secondaryPayload as? Int,
            event.value
        )
    }
}
