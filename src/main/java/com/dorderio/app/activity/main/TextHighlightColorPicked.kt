/*
 * Applies a picked highlight color to text elements in the web view and posts an update event for
 * every listed element, whatever its type. No model field is set here.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.core.base.formatColorHex
import kotlin.jvm.internal.Lambda

internal class TextHighlightColorPicked(private val elements: List<EditorElement>, private val editor: DesignEditorActivity) : Lambda<Unit>(1), Function1<Int?, Unit> {
    override fun invoke(arg1: Int?) {
        // A null value throws here before any element is touched, and 0 is then sent as "none".
        val color = arg1!!.formatColorHex()
        val jsColor = if (arg1 == 0) "none" else color

        for (el in elements) {

            when (el.type) {
                ElementType.text -> editor.editorWebView?.updateElement(el.id, "{'highlight': {'color': '$jsColor'} }")
                else -> {}
            }

            Event("cmdEditorElementUpdated", el).postDelayed(0L)
        }
    }
}
