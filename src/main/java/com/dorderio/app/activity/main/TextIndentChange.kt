/*
 * Stores the value in each element's shadowRadius text setting and sends it to the web view as the
 * spacing margin. Events always post, but the web view patch and the copy to the action's element
 * happen only when the flag is set or no layers fragment exists.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda

internal class TextIndentChange(private val elements: List<EditorElement>, private val editor: DesignEditorActivity, private val item: ElementAction) : Lambda<Unit>(2), Function2<Float, Boolean, Unit> {
    override fun invoke(arg1: Float, arg2: Boolean) {
        for (el in elements) {
            el.textSettings?.shadowRadius = arg1
            Event("cmdEditorElementUpdated", payload = el, flag = arg2).postDelayed(0L)
        }

        if (arg2 || editor.layersFragment == null) {
            for (el in elements) {
                editor.editorWebView?.updateElement(el.id, "{'spacing': {'margin': $arg1 } }")

                // At the last element, its value, or 0 when it has no text settings, is copied to
                // the action's element.
                if (el == elements.last() && item.element != el)
                    item.element.textSettings?.shadowRadius = el.textSettings?.shadowRadius ?: 0f
            }
        }
    }
}
