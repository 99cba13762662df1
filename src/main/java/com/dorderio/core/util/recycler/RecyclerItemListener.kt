package com.dorderio.core.util.recycler

import android.view.View
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import java.lang.ref.WeakReference

/**
 * The click listener an item view of [recycler] gets: a tap on a row goes to the list's
 * [Recycler.onItemClick] with the row's data position. Holds the list weakly, as the holders do.
 */
class RecyclerItemListener(recycler: Recycler<*>) : View.OnClickListener {
    private val recyclerRef = WeakReference(recycler)

    override fun onClick(v: View) {
        val recycler = recyclerRef.get() ?: return
        // A tap during a layout change or on a released row has no valid position and is ignored.
        val holder = recycler.recyclerView.findContainingViewHolder(v) as? RecyclerViewHolder<*> ?: return
        holder.validPosition?.let { position -> recycler.onItemClick(position, v) }
    }
}
