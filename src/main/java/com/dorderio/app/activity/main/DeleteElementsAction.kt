/*
 * Invoking this callback deletes the captured elements through the activity, passing true as flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

class DeleteElementsAction(private val elements: List<EditorElement>, val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.deleteElements(elements, true)
    }
}
