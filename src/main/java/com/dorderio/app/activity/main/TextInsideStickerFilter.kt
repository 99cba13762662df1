/*
 * Predicate matching only editor elements whose type is textInsideSticker; every other type yields
 * false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType

object TextInsideStickerFilter : (EditorElement) -> Boolean {
    override operator fun invoke(it: EditorElement) = it.type == ElementType.textInsideSticker
}
