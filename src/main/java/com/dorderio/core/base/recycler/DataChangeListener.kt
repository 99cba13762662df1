package com.dorderio.core.base.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Watches the adapter of [recycler] and shows its empty view while it has nothing to show (and is
 * not reloading), hiding it otherwise. The recycler is held weakly, as the adapter keeps this.
 */
class DataChangeListener(recycler: Recycler<*>) : RecyclerView.AdapterDataObserver() {

    private val recyclerRef = WeakReference(recycler)

    private fun update() {
        val recycler = recyclerRef.get() ?: return
        if (recycler.isDetached) return

        recycler.emptyView?.visibility =
            if (recycler.emptyViewEnabled && recycler.isEmpty() && !recycler.isReloading) View.VISIBLE else View.GONE
    }

    override fun onChanged() = update()

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = update()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = update()
}
