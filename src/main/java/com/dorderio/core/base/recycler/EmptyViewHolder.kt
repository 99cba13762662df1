package com.dorderio.core.base.recycler

import android.widget.TextView

/** A row that shows the list's empty message in [emptyView]. */
interface EmptyViewHolder {
    val emptyView: TextView

    /** Clears what the row shows. */
    fun reset()
}
