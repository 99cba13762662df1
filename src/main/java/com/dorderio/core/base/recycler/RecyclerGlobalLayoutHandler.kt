/*
 * Function object that ignores the RecyclerView it receives and calls handleGlobalLayout(true) on
 * its held recycler.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView

private class RecyclerGlobalLayoutHandler(
    private val recycler: Recycler<*>
) : ((RecyclerView) -> Unit) {
    override fun invoke(view: RecyclerView) {
        recycler.handleGlobalLayout(true)
    }
}
