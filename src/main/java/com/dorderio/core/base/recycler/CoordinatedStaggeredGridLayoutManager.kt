/*
 * Staggered grid version of the coordinated managers. Its span count comes from the Recycler, and
 * layout passes run inside Recycler.runSafely. Predictive animations are off, and smooth scrolls
 * use the recycler's scroller while the weak reference still reaches it.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import java.lang.ref.WeakReference

open class CoordinatedStaggeredGridLayoutManager(
    recycler: Recycler<*>,
    orientation: Int = RecyclerView.VERTICAL
) : StaggeredGridLayoutManager(recycler.spanCount, orientation) {
    private val recyclerRef = WeakReference(recycler)

    final override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        Recycler.runSafely {
            super.onLayoutChildren(recycler, state)
        }
    }

    final override fun supportsPredictiveItemAnimations() = false

    final override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int
    ) {
        // Nothing happens once the recycler has been collected.
        recyclerRef.get()?.let { recycler ->
            val smoothScroller = recycler.createSmoothScroller()
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }
    }
}
