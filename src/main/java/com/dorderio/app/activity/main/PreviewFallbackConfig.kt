/*
 * Request setup for the fallback page image. It skips caches when the project needs online
 * rendering and keeps the current drawable as the placeholder after a successful earlier load. It
 * then applies the print product's transform and sizes the image to the screen.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeToScreen
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

class PreviewFallbackConfig(
    private val activity: DesignEditorActivity,
    private val success: Boolean,
    private val ivPreview: ImageView
) : (Recycler<*>, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        if (activity.project?.requiresOnlineRendering() == true)
            creator.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)

        if (success)
            creator.placeholder(ivPreview.drawable)

        // The transform gets currentPage minus one, so page 3 is passed as index 2.
        activity.project?.printProduct?.transformRequest(creator, activity.currentPage - 1)
        creator.resizeToScreen()
    }
}
