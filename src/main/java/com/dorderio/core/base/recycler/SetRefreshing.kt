package com.dorderio.core.base.recycler

import android.view.View
import com.dorderio.core.base.onRefreshing
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Restores cached items when refreshing an empty list, or clears the items when refreshing stops and more can be
 * loaded. Afterwards the refresh spinner and the empty view are updated.
 */
suspend fun <T> Recycler<T>.refreshItems(refreshing: Boolean) {
    // Without refresh support nothing is restored or cleared, but the spinner and empty view are
    // still updated below.
    val restores = if (!isRefreshable())
        false
    else if (refreshing && isEmpty()) {
        // A null cache leaves the list empty and the restore flag false, so the layout is not
        // re-run for a restore.
        val cached = cachedItems
        if (cached != null) {
            stateMutex.withLock {
                items.clear()
                items.addAll(cached)
            }
        }
        lifecycleScope.launch {
            notifyDataSetChanged()
        }
        cached != null
    } else if (!refreshing && canLoadMore) {
        // Clearing when more can be loaded lets the next page load start again from an empty list.
        stateMutex.withLock {
            items.clear()
        }
        true
    } else
        false

    // View changes are done under the layout lock so that they are applied in the order of the calls
    loadMutex.withLock {
        swipeRefreshLayout?.run {
            // Captured before the spinner changes so a header that appears or disappears during
            // the update triggers a relayout.
            val headers = !restores && (this@refreshItems.headerCount > 0)

            isRefreshing = refreshing

            if (refreshing)
                onRefreshing()

            if (restores || headers != (this@refreshItems.headerCount > 0) || (refreshing && this@refreshItems.isEmpty())) {
                this@refreshItems.recyclerView.post(LayoutRefreshRunnable(this@refreshItems, restores))
            }
        }

        // The empty view only shows once refreshing has stopped; during a refresh the spinner
        // stands in for it.
        emptyView?.visibility = if (!refreshing && emptyViewEnabled && isEmpty()) View.VISIBLE else View.GONE
    }
}
