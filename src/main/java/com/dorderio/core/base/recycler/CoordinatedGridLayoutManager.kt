/*
 * Grid layout manager that takes its context and span count from a Recycler. It runs each layout
 * pass through Recycler.runSafely, turns off predictive item animations, and hands smooth
 * scrolling to the recycler's own scroller.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

@SuppressLint("WrongConstant")
open class CoordinatedGridLayoutManager(recycler: Recycler<*>, orientation: Int = RecyclerView.VERTICAL) :
    GridLayoutManager(recycler.recyclerView.context, recycler.spanCount, orientation, false) {
    /**
     * The reference is weak, so this manager does not keep the recycler reachable, and get() may
     * return null later.
     */
    private val recyclerRef = WeakReference(recycler)

    final override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // Layout passes run through Recycler.runSafely, so known transient layout errors are
        // reported instead of crashing.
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
        // The state argument is unused; once the recycler has been collected, the call does
        // nothing.
        recyclerRef.get()?.let { recycler ->
            val smoothScroller = recycler.createSmoothScroller()
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }
    }
}
