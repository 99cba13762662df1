/*
 * Sets a stroke width on every element model and posts an update event for each. When the flag is
 * set or no layers fragment exists, it also patches the web view, reloads each layer and copies
 * the width to the action's element.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda

internal class StrokeWidthChange(private val elements: List<EditorElement>, private val editor: DesignEditorActivity, private val item: ElementAction) : Lambda<Unit>(2), Function2<Float, Boolean, Unit> {
    override fun invoke(arg1: Float, arg2: Boolean) {
        for (el in elements) {
            el.strokeWidth = arg1
            Event("cmdEditorElementUpdated", payload = el, flag = arg2).postDelayed(0L)
        }

        // With the flag false and a layers fragment present, only the models and the events
        // change.
        if (arg2 || editor.layersFragment == null) {
            for (el in elements) {
                editor.editorWebView?.updateElement(el.id, "{'stroke': {'width': $arg1 } }")
                editor.reloadLayer(el.id)

                if (el == elements.last() && item.element != el)
                    item.element.strokeWidth = el.strokeWidth
            }
        }
    }
}
