/*
 * Removes a nested recycler from the collection kept by the host of the adapter's recycler.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment

internal class DetachNestedRecycler(private val itemAdapter: RecyclerItemAdapter<Any>) : (NestedRecycler<*>) -> Unit {
    override fun invoke(nestedRecycler: NestedRecycler<*>) {
        val screenFragment = itemAdapter.recycler as? ScreenFragment
        // A ScreenFragment host is checked first, then a ToolbarActivity's listeners; any other
        // host is left unchanged.
        if (screenFragment != null)
            screenFragment.recyclers.remove(nestedRecycler)
        else
            (itemAdapter.recycler as? ToolbarActivity)?.listeners?.remove(nestedRecycler)
    }
}
