/*
 * Applies a picked fill color to one vector shape per element, chosen by the action's shapes
 * index, in both the web view and the model. Each affected layer is reloaded, and then the
 * action's cell.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.core.base.formatColorHex
import kotlin.jvm.internal.Lambda

internal class VectorShapeFillColorPicked(private val elements: List<EditorElement>, private val item: ElementAction, private val reloadCell: () -> Unit, private val editor: DesignEditorActivity) : Lambda<Unit>(1), Function1<Int?, Unit> {
    override fun invoke(arg1: Int?) {
        val color = arg1!!.formatColorHex()
        val jsColor = if (arg1 == 0) "none" else color

        for (el in elements) {
            // Elements without vector shapes, or with too few, are skipped; for example, index 2
            // on an element with two shapes yields null.
            el.vectorShapes?.getOrNull(item.shapes)?.let { shape ->
                editor.editorWebView?.updateElement(el.id, "{'shapes': {'${shape.id}': {'fill' : {'color': '$jsColor'}}}}")

                shape.fillColor = color

                editor.reloadLayer(el.id)
            }
        }

        // The action's element is updated at the same index when it is not the last list entry.
        if (item.element != elements.last()) {
            item.element.vectorShapes?.getOrNull(item.shapes)?.let { shape ->
                shape.fillColor = color
            }
        }

        reloadCell()
    }
}
