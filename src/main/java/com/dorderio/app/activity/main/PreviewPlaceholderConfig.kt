/*
 * Request setup that keeps the view's current drawable as the placeholder only after a successful
 * earlier load. It then applies the print product's transform for the current page and sizes the
 * image to the screen.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeToScreen
import com.squareup.picasso.RequestCreator

class PreviewPlaceholderConfig(
    private val success: Boolean,
    private val ivPreview: ImageView,
    private val activity: DesignEditorActivity
) : (Recycler<*>, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        if (success)
            creator.placeholder(ivPreview.drawable)

        activity.project?.printProduct?.transformRequest(creator, activity.currentPage - 1)
        creator.resizeToScreen()
    }
}
