package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView

/** Tells each [RecyclerViewHolder] of a recycler when its view is recycled, with the position it showed. */
class RecycledViewListener<T> : RecyclerView.RecyclerListener {
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        @Suppress("UNCHECKED_CAST")
        (holder as? RecyclerViewHolder<T>)?.onRecycledAt(holder.dataPosition)
    }
}
