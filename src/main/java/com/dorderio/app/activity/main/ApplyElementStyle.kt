/*
 * Copies an editor element's fill color, stroke color and stroke width onto a drawable sticker,
 * then returns false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.stickerView.DrawableSticker

private suspend fun DrawableSticker.applyElementStyle(element: EditorElement): Boolean {
    mainFillColor = element.fillColor
    mainStrokeColor = element.strokeColor
    mainStrokeWidth = element.strokeWidth
    return false
}
