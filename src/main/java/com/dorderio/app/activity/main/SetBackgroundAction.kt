/*
 * Deferred callback that applies the given element as the canvas background through setBackground
 * for this activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal class SetBackgroundAction(private val activity: DesignEditorActivity, private val element: EditorElement) : (() -> Unit) {
    override fun invoke() {
        setBackground(
            activity = activity,
            element = element
        )
    }
}
