/*
 * Function object that maps a child view to the view holder its recycler's RecyclerView assigns.
 */
package com.dorderio.core.base.recycler

import android.view.View

internal class RecyclerChildViewHolderLookup(
    private val recycler: Recycler<*>
) : ((View) -> Any?) {
    override fun invoke(view: View): Any? {
        return recycler.recyclerView.getChildViewHolder(view)
    }
}
