/*
 * Function object that schedules refreshFromCache on its held recycler through runDelayed with a
 * 100L delay, ignoring the RecyclerView argument.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView

import com.dorderio.core.base.runDelayed

private class RecyclerLaidOutCacheHandler(
    private val recycler: Recycler<*>
) : ((RecyclerView) -> Unit) {
    override fun invoke(view: RecyclerView) {
        runDelayed(100L) { recycler.refreshFromCache() }
    }
}
