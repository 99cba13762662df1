/*
 * When invoked, marks the given element as removed in the activity's element refresh, then resets
 * the editor's elements in that order.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

class DeleteElementRefreshAction(private val activity: DesignEditorActivity, private val editorElement: EditorElement) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        with(activity) {
            refreshElement(editorElement, removed = true)
            resetElements()
        }
    }
}
