/*
 * Refreshes the actions menu after a video element changes.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread

internal suspend fun AsyncContext<DesignEditorActivity>.updateVideoElement(e: EditorElement, owner: DesignEditorActivity) {
    // Returns early if the weakly held activity is gone.
    val activity = weakRef.get() ?: return

    e.updateApplicableActions(activity)

    // Actions are gathered off the UI thread, and only setItems runs on it.
    val elementActions = owner.getApplicableActionsForElements()
    uiThread {
        it.setItems(elementActions)
    }
}
