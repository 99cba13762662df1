/*
 * Feeds vector fills to a Grouping keyed by each fill's color, so fills sharing a color share one
 * key.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker

class DrawableStickerGrouping(
    private val items: Iterable<DrawableSticker.VectorFill>
) : Grouping<DrawableSticker.VectorFill, String> {

    override fun keyOf(element: DrawableSticker.VectorFill) = element.color

    override fun sourceIterator(): Iterator<DrawableSticker.VectorFill> = items.iterator()
}
