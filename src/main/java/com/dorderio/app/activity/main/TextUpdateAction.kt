/*
 * Writes text into an element and reapplies it while it is still the pending text.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

internal class TextUpdateAction(private val text: String, private val activity: DesignEditorActivity, private val element: EditorElement) : () -> Unit {
    override fun invoke() {
        // A mismatch means newer text has superseded this run.
        if (text == activity.pendingText) {
            element.text = text
            activity.applyElementText(element)
        }
    }
}
