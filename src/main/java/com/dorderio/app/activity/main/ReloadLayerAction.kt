/*
 * Reloads the activity's layer for the captured element's id whenever this callback runs.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

class ReloadLayerAction(val activity: DesignEditorActivity, val element: EditorElement) : () -> Unit {
    override fun invoke() {
        activity.reloadLayer(element.id)
    }
}
