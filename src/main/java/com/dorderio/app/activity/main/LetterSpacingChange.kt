/*
 * Sets a letter spacing value on each element's text settings and posts an update event that
 * carries the second argument as its flag. The web view is patched only when that flag is set or
 * no layers fragment exists.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda

internal class LetterSpacingChange(private val elements: List<EditorElement>, private val editor: DesignEditorActivity, private val item: ElementAction) : Lambda<Unit>(2), Function2<Float, Boolean, Unit> {
    override fun invoke(arg1: Float, arg2: Boolean) {
        for (el in elements) {
            el.textSettings?.letterSpacing = arg1
            Event("cmdEditorElementUpdated", payload = el, flag = arg2).postDelayed(0L)
        }

        if (arg2 || editor.layersFragment == null) {
            for (el in elements) {
                editor.editorWebView?.updateElement(el.id, "{'spacing': {'letter': $arg1 } }")

                // At the last element, the action's element copies that element's spacing, or 0
                // when the last element has no text settings.
                if (el == elements.last() && item.element != el)
                    item.element.textSettings?.letterSpacing = el.textSettings?.letterSpacing ?: 0f
            }
        }
    }
}
