/*
 * For projects that need online rendering, the image may load from the network and memory but is
 * written to neither cache. Other projects load offline only. In both cases the print product's
 * transform and screen sizing are applied next.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeToScreen
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

class PreviewNoStoreConfig(
    private val activity: DesignEditorActivity
) : (Recycler<*>, RequestCreator) -> Unit {

    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        if (activity.project?.requiresOnlineRendering() == true)
            creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
        else
            creator.networkPolicy(NetworkPolicy.OFFLINE)

        activity.project?.printProduct?.transformRequest(creator, activity.currentPage - 1)
        creator.resizeToScreen()
    }
}
