/*
 * Adds a nested recycler to the collection kept by the host of the adapter's recycler.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment

internal class AttachNestedRecycler(private val itemAdapter: RecyclerItemAdapter<Any>) : (NestedRecycler<*>) -> Unit {
    override fun invoke(nestedRecycler: NestedRecycler<*>) {
        val screenFragment = itemAdapter.recycler as? ScreenFragment
        // A ScreenFragment host takes precedence; a ToolbarActivity gets it in its listeners, and
        // any other host is left unchanged.
        if (screenFragment != null)
            screenFragment.recyclers.add(nestedRecycler)
        else
            (itemAdapter.recycler as? ToolbarActivity)?.listeners?.add(nestedRecycler)
    }
}
