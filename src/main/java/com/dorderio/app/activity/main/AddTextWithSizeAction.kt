/*
 * Adds the element as text by passing the canvas size to the activity's addTextToCanvas, with a
 * null third argument.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Size

internal class AddTextWithSizeAction(private val activity: DesignEditorActivity, private val element: EditorElement) : ((Size) -> Unit) {
    override fun invoke(canvasSize: Size) {
        activity.addTextToCanvas(
            element,
            canvasSize,
            null
        )
    }
}
