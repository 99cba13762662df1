/*
 * Applies a picked fill color to every listed element, in both the editor web view and each
 * element model, then reloads the action's cell. Each element type maps to its own JSON patch, and
 * text inside a sticker is patched through its parent element.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.core.base.formatColorHex
import kotlin.jvm.internal.Lambda

internal class ElementFillColorPicked(private val elements: List<EditorElement>, private val item: ElementAction, private val reloadCell: () -> Unit, private val editor: DesignEditorActivity) : Lambda<Unit>(1), Function1<Int?, Unit> {
    override fun invoke(arg1: Int?) {
        // The picked value must not be null, since a null throws here before anything changes.
        val color = arg1!!.formatColorHex()
        // Zero is sent to the web view as "none", while the model still stores the hex form of
        // zero.
        val jsColor = if (arg1 == 0) "none" else color

        for (el in elements) {
            when (el.type) {
                ElementType.text -> editor.editorWebView?.updateElement(el.id, "{'color': '$jsColor'}")
                ElementType.shape -> editor.editorWebView?.updateElement(el.id, "{'fill': {'color': '$jsColor'}}")
                ElementType.textInsideSticker -> el.parentId?.let { parentId -> editor.editorWebView?.updateElement(parentId, "{'texts' : {${el.innerElementKey} : {'color': '$jsColor'}}}") }
                ElementType.background -> editor.editorWebView?.updateElement("background", "{'color': '$jsColor'}")
                else -> {}
            }

            el.fillColor = color

            // Text color actions and the background post an update event, and every other case
            // reloads that element's layer row instead.
            if (item.type == ElementActionType.TextColor || el.type == ElementType.background)
                Event("cmdEditorElementUpdated", el).postDelayed(0L)
            else
                editor.reloadLayer(el.id)
        }

        // The action's own element gets the color too when it is not the last list entry, before
        // the cell is reloaded.
        if (item.element != elements.last())
            item.element.fillColor = color

        reloadCell()
    }
}
