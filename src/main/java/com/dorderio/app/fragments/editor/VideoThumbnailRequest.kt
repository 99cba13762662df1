package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.fitSize
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeForRecyclerWithDefaults
import com.squareup.picasso.RequestCreator

/**
 * Sizes the Picasso request for a video thumbnail from the media's own dimensions, with a 4 dp
 * margin.
 */
internal class VideoThumbnailRequest(private val item: Media) : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        // Both sides must be positive: for example, 1920 by 0 uses the recycler defaults instead.
        if (item.size.let { it.currentWidth > 0 && it.currentHeight > 0 })
            creator.fitSize(item.size, recycler, dpToPx(4).toInt())
        else
            creator.resizeForRecyclerWithDefaults(recycler, dpToPx(4).toInt())
    }
}
