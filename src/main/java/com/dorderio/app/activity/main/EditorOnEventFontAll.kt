/*
 * Copies both the bold flag, derived from the font style, and the italic flag from a font
 * selection onto an element's text settings, skipping elements that have none.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.FontSelection
import com.dorderio.app.utilities.isBoldStyle

class EditorOnEventFontAll(private val fs: FontSelection) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        it.textSettings?.bold = isBoldStyle(fs.fontStyle)
        it.textSettings?.italic = fs.italic
    }
}
