/*
 * Predicate matching editor elements whose id equals the id of the sticker given at construction.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.stickerView.Sticker

internal class StickerIdMatches(
    private val sticker: Sticker
) : (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement): Boolean {
        return it.id == sticker.id
    }
}
