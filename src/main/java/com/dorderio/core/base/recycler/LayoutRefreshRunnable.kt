package com.dorderio.core.base.recycler

/**
 * Posted to the list after a refresh changed its headers or restored its cached items: lays the list out again, and
 * after a restore ([restored]) puts it back at its saved scroll position.
 */
class LayoutRefreshRunnable(private val recycler: Recycler<*>, private val restored: Boolean) : Runnable {
    override fun run() {
        val view = recycler.recyclerView
        view.invalidateItemDecorations()
        view.requestLayout()

        if (restored && recycler.savedScrollPosition > 0)
            view.scrollToPosition(recycler.savedScrollPosition)
    }
}
