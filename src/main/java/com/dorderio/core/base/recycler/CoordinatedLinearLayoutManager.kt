/*
 * Linear layout manager with the same safeguards as the other coordinated managers. Layout passes
 * go through Recycler.runSafely, predictive animations are disabled, and smooth scrolling uses the
 * recycler's scroller. Only the constructor that takes a Recycler sets the recycler reference; the
 * context and XML-attribute constructors leave it null.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

@SuppressLint("WrongConstant")
open class CoordinatedLinearLayoutManager : LinearLayoutManager {
    /**
     * This is null when the manager is built from a context or from XML attributes, and smooth
     * scroll requests then do nothing.
     */
    private val recyclerRef: WeakReference<Recycler<*>>?

    @Suppress("unused")
    constructor(context: Context) : super(context) {
        recyclerRef = null
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        recyclerRef = null
    }

    /**
     * The context comes from the recycler's RecyclerView, and reverseLayout is false.
     */
    constructor(recycler: Recycler<*>, orientation: Int = RecyclerView.VERTICAL) : super(
        recycler.recyclerView.context,
        orientation,
        false
    ) {
        recyclerRef = WeakReference(recycler)
    }

    final override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        Recycler.runSafely {
            super.onLayoutChildren(recycler, state)
        }
    }

    /**
     * With false, RecyclerView runs no predictive item animations for this manager.
     */
    final override fun supportsPredictiveItemAnimations() = false

    final override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int
    ) {
        // A null reference or a collected recycler skips the scroll; otherwise the target position
        // is set on a fresh scroller from createSmoothScroller.
        recyclerRef?.get()?.let { recycler ->
            val smoothScroller = recycler.createSmoothScroller()
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }
    }
}
