/*
 * Predicate that is true only for DrawableSticker instances; null gives false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker

object DrawableStickerPredicate : (Any?) -> Boolean {
    override fun invoke(s: Any?) =
        s is DrawableSticker
}
