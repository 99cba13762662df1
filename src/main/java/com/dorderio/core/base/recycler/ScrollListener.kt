package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.picasso
import com.dorderio.core.util.isResumed
import com.dorderio.core.util.launchOnMain
import java.lang.ref.WeakReference

/**
 * Pauses and resumes [picasso] requests tagged with the scrolled [RecyclerView] depending on the
 * scroll state and on whether the [Recycler] is busy.
 */
open class ScrollListener<T : Recycler<*>>(recycler: T) : RecyclerView.OnScrollListener() {

    /**
     * Held weakly so the listener, which the RecyclerView keeps as long as it is attached, does
     * not keep the recycler alive; every callback does nothing once it has been collected.
     */
    val recyclerRef = WeakReference(recycler)
    val recycler get() = recyclerRef.get()

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val recycler = recycler ?: return

        // Idle always resumes loading. A busy recycler pauses only on drag, while settling leaves
        // the current pause state unchanged.
        if (newState == RecyclerView.SCROLL_STATE_IDLE)
            picasso.resumeTag(recyclerView)
        else if (!recycler.isBusy)
            launchOnMain(recycler.lifecycleScope) {
                val visible = recycler.hostActivity.isResumed()
                // The scroll state may have changed while waiting
                if (newState != recyclerView.scrollState) return@launchOnMain

                if (visible) {
                    picasso.resumeTag(recyclerView)
                } else {
                    // Settling while not resumed keeps whatever state dragging set.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                        picasso.pauseTag(recyclerView)
                }
            }
        else if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
            picasso.pauseTag(recyclerView)
    }
}
