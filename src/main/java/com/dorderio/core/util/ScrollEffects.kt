package com.dorderio.core.util

import androidx.recyclerview.widget.RecyclerView

/** Scroll-edge effects of lists. */
object ScrollEffects {
    /** Sets [recyclerView]'s over-scroll [mode] (View.OVER_SCROLL_ALWAYS = 0, IF_CONTENT_SCROLLS, NEVER). */
    fun attach(mode: Int, recyclerView: RecyclerView) {
        recyclerView.overScrollMode = mode
    }
}
