/*
 * Sizes an image request to fit one layer row and the screen height, adding a crop transformation
 * for non-background elements.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.squareup.picasso.RequestCreator

internal class ImageResizer(
    private val holder: Layers.ViewHolder,
    private val item: EditorElement,
) : (Recycler<*>, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler<*>, it: RequestCreator) {
        // For example, a content width of 300.7 becomes 300, giving a box 300 wide and as tall as
        // the screen.
        it.resize(holder.getContentWidth().toInt(), (recycler.fragment as ScreenFragment).displaySize.y).centerInside()
        if (item.type != ElementType.background)
            // No transform is added when the holder returns no crop.
            holder.createCropTransformation(item)?.let { transformation ->
                it.transform(transformation)
            }
    }
}
