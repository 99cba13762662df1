/*
 * Load callback that, after a successful load, stores the shown drawable's intrinsic width and
 * height as the image's size.
 */
package com.dorderio.app.fragments.library

import android.widget.ImageView
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.RecyclerViewHolder

internal class BrandKitElementsWithPlaceholdersLogosOrIconsViewHolderSetValueLoaded(private val value: BrandKitImage?, private val ivImage: ImageView) : (RecyclerViewHolder<*>, Boolean) -> Unit {
    override fun invoke(holder: RecyclerViewHolder<*>, succeeded: Boolean) {
        if (succeeded) {
            value?.size = Size(ivImage.drawable.intrinsicWidth, ivImage.drawable.intrinsicHeight)
            // Marks the size as measured, no longer a default; a failed load or null image changes
            // nothing.
            value?.defaultSize = false
        }
    }
}
