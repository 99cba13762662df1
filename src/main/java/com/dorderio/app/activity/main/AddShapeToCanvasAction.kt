/*
 * Adds a shape built from the element's SVG path to the canvas through the editor web view. Its
 * size starts from a fixed 100 by 100 base fitted at 0.65 of the canvas.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Size
import org.json.JSONObject

internal class AddShapeToCanvasAction(private val activity: DesignEditorActivity, private val element: EditorElement) : ((Size) -> Unit) {
    override fun invoke(canvasSize: Size) {
        val sizeAndOffset = DesignEditorActivity.getFittedSizeAndOffset(Size(100f, 100f), canvasSize, 0.65f)
        // Only the width is sent, because height is removed from the size object.
        val size = sizeAndOffset.first.apply { remove("height") }
        val position = sizeAndOffset.second
        val data = JSONObject().put("content", element.svgPath).put("size", size).put("position", position)

        activity.editorWebView?.evaluate(AddShapeToCanvasLayerAdded(activity), "shape", data.toString(), AddShapeToCanvasError(activity))
    }
}
