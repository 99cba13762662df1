/*
 * Function object that passes the RecyclerView it receives to its recycler's setupAfterLoad.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView

private class RecyclerLaidOutHandler(
    private val recycler: Recycler<*>
) : ((RecyclerView) -> Unit) {
    override fun invoke(view: RecyclerView) = recycler.setupAfterLoad(view)
}
