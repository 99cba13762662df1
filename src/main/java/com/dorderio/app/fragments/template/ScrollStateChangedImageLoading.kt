/*
 * Decides whether to pause or resume image loading when the template list's scroll state changes,
 * based on connectivity and whether the pager has settled.
 */
package com.dorderio.app.fragments.template

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.isOnline

suspend fun Templates.scrollStateChangedImageLoading(
    newState: Int,
    recyclerView: RecyclerView
) {
    val isOnline = isOnline(activity)

    // The scroll state may have changed while the connection was checked
    if (newState != recyclerView.scrollState)
        return

    // While online, resuming requires a settled pager and happens for every state, so dragging
    // resumes first and then pauses with skipLoadIfVisible true.
    if (isOnline) {
        if (isPagerSettled)
            resumeImageLoad(false)

        if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
            pauseImageLoad(skipLoadIfVisible = true)
    } else {
        // While offline, only dragging pauses, once with each skipLoadIfVisible value.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            pauseImageLoad(skipLoadIfVisible = false)
            pauseImageLoad(skipLoadIfVisible = true)
        }
    }
}
