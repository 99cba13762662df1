/*
 * Sets an element's bold flag from the selection's font style, and does nothing when the element
 * has no text settings.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.FontSelection
import com.dorderio.app.utilities.isBoldStyle

class EditorOnEventBold(private val fs: FontSelection) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        it.textSettings?.bold = isBoldStyle(fs.fontStyle)
    }
}
