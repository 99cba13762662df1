/*
 * Sets a word spacing value on each element's text settings and posts update events. It then
 * patches the web view for every element whatever the flag, and finishes by refreshing the whole
 * editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda

internal class WordSpacingChange(private val elements: List<EditorElement>, private val editor: DesignEditorActivity, private val item: ElementAction) : Lambda<Unit>(2), Function2<Float, Boolean, Unit> {
    override fun invoke(arg1: Float, arg2: Boolean) {
        for (el in elements) {
            el.textSettings?.wordSpacing = arg1
            Event("cmdEditorElementUpdated", payload = el, flag = arg2).postDelayed(0L)
        }

        for (el in elements) {
            editor.editorWebView?.updateElement(el.id, "{'spacing': {'word': $arg1 } }")

            // At the last element, the action's element copies its word spacing, or 0 when it has
            // no text settings.
            if (el == elements.last() && item.element != el)
                item.element.textSettings?.wordSpacing = el.textSettings?.wordSpacing ?: 0f
        }

        // The refresh runs once, after all elements are patched.
        editor.refreshEditor(true)
    }
}
