/*
 * Copies the selection's italic flag onto an element's text settings, if the element has any.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.FontSelection

class EditorOnEventItalic(private val fs: FontSelection) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        it.textSettings?.italic = fs.italic
    }
}
