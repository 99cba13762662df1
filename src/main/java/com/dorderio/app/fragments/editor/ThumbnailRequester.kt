package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlinx.coroutines.CoroutineScope

internal class ThumbnailRequester(
    private val position: Int,
    private val holder: Layers.ViewHolder,
    private val item: EditorElement,
) : (CoroutineScope, Boolean) -> Unit {
    // Falls back to requesting a thumbnail when the image could not be loaded
    override fun invoke(scope: CoroutineScope, loaded: Boolean) {
        // A recycled holder now showing another position must not request this item's thumbnail.
        if (!loaded && position == holder.dataPosition)
            holder.requestThumbnailIfNeeded(position, item)
    }

}
