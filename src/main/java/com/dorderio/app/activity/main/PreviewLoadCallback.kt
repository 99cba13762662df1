/*
 * Reacts to whether a design page is ready. On success it loads the page image into the design
 * view. Otherwise it asks the project to ping again, unless a ping has already failed.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Page
import com.dorderio.app.model.Size
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withBrokenImageFallback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class PreviewLoadCallback(private val page: Page, private val scaledDesignSize: Size, private val pingFailed: Boolean, private val index: Int) : ((SchedulePostActivity, Boolean) -> Unit) {
    override fun invoke(activity: SchedulePostActivity, success: Boolean) {
        if (success) {
            val requestCreator = loadPath(page.getUrl("/877/"), Picasso.Priority.HIGH)
            if (activity.project.wasCreatedWithoutOpening())
                // For projects created without opening, the image is kept out of Picasso's disk
                // and memory caches.
                requestCreator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
            val ivDesign = ViewIds.ivDesign
            // The view's current drawable, mutated so its shared state is not changed, is the
            // fallback if loading fails. A width or height of zero or less falls back to 300 or
            // 150.
            requestCreator.withBrokenImageFallback((activity.findCachedViewById(ivDesign) as ImageView).drawable.mutate(), true)
                    .resizeTo(if (scaledDesignSize.width > 0f) scaledDesignSize.width else 300f,
                            if (scaledDesignSize.height > 0f) scaledDesignSize.height else 150f)
                    .into(activity.findCachedViewById(ivDesign) as ImageView)
        } else if (!pingFailed) {
            // pingMissing receives the next index, so index 0 passes 1.
            activity.project.pingMissing(activity, index + 1, page, "/344/")
        }
    }
}
