package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.GridLayoutManager
import java.lang.ref.WeakReference

/** The spans of a grid [Recycler]'s rows: as many as the recycler gives each adapter position. */
class RecyclerSpanSizeLookup(recycler: Recycler<*>) : GridLayoutManager.SpanSizeLookup() {

    private val recyclerRef = WeakReference(recycler)

    override fun getSpanSize(position: Int): Int = recyclerRef.get()?.getSpanSize(position) ?: 1
}
