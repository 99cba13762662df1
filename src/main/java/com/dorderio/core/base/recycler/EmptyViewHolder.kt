package com.dorderio.core.base.recycler

import android.widget.TextView

/** A row that shows the list's empty message in [emptyView]. */
interface EmptyViewHolder {
    val emptyView: TextView

    /** Clears what the row shows. */
    fun reset()

    /** Called after the adapter set the empty message; rows with their own empty state (e.g. a search hint) fill it here. */
    fun showEmptyState() {}
}
