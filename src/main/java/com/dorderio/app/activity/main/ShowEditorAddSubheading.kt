/*
 * Adds a sample subheading text element to the canvas and, once it has been added, hands control
 * back to the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Size
import com.dorderio.app.model.StandardText
import com.dorderio.core.base.getTextResource
import com.dorderio.presentations.R

internal class ShowEditorAddSubheading(private val editor: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        val element = EditorElement(StandardText.SUBHEADING.name, ElementType.text)
        element.text = getTextResource(R.string.make_any_design_come_to_life_inst_w_animation)
        // The element is placed with a 1024 by 1024 size, and ShowEditorAfterAddText runs as the
        // completion callback.
        editor.addTextToCanvas(
            element,
            Size(1024.0, 1024.0),
            ShowEditorAfterAddText(editor)
        )
    }
}
