/*
 * Request setup for the preview image. It loads offline only, applies the print product's
 * transform for the current page, and then sizes the request.
 */
package com.dorderio.app.activity.main

import android.view.Gravity
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.brokenImageDrawable
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToScreen
import com.dorderio.core.util.withBrokenImageFallback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

class PreviewImageConfig(
    private val activity: DesignEditorActivity,
    private val previewRealSize: Size?
) : (Recycler<*>, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        creator.networkPolicy(NetworkPolicy.OFFLINE)
        activity.project?.printProduct?.transformRequest(creator, activity.currentPage - 1)

        // With a known size whose width and height are both positive, the request is resized
        // exactly, cropped from the top-start corner, and given a broken-image drawable of that
        // size. A null size or a zero dimension, such as 0x400, falls back to screen sizing.
        when (previewRealSize) {
            null -> creator.resizeToScreen()
            else -> if (previewRealSize.currentWidth > 0 && previewRealSize.currentHeight > 0) {
                creator.withBrokenImageFallback(recycler.recyclerView.context.brokenImageDrawable(previewRealSize, null), true)
                    .resizeTo(previewRealSize.currentWidth, previewRealSize.currentHeight)
                    .centerCrop(Gravity.TOP or Gravity.START)
            } else {
                creator.resizeToScreen()
            }
        }
    }
}
