/*
 * Applies a picked stroke color to each listed element, then updates the models, reloads each
 * layer and finally the action's cell. Shapes are patched through the current selection, and other
 * elements get one entry per vector stroke, keyed by stroke id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.formatColorHex
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ElementStrokeColorPicked(private val elements: List<EditorElement>, private val item: ElementAction, private val reloadCell: () -> Unit, private val editor: DesignEditorActivity) : Lambda<Unit>(1), Function1<Int?, Unit> {
    override fun invoke(arg1: Int?) {
        val color = arg1!!.formatColorHex()
        val jsColor = if (arg1 == 0) "none" else color

        for (el in elements) {
            // A shape is patched through the selection, not by its id, so the patch goes to
            // whatever the web view has selected.
            if (el.type == ElementType.shape)
                editor.editorWebView?.updateSelection("{'stroke': {'color': '$jsColor'}}")
            else {
                val arr = JSONObject()

                el.vectorStrokes?.forEach {
                    it.strokeColor = jsColor

                    // For a stroke with id s1 and color 0, this builds {"s1": {"stroke": {"color":
                    // "none"}}}, and the stroke model also stores "none".
                    arr.put(it.id, JSONObject().put("stroke", JSONObject().put("color", jsColor)))
                }

                editor.editorWebView?.updateElement(el.id, JSONObject().put("shapes", arr).toString())
            }

            el.strokeColor = color

            editor.reloadLayer(el.id)
        }

        // When the action's element is not the last entry, its strokes take the hex color rather
        // than "none".
        if (item.element != elements.last()) {
            item.element.vectorStrokes?.forEach {
                it.strokeColor = color
            }
        }

        reloadCell()
    }
}
