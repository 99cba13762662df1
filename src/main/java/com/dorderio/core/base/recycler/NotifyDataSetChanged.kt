/*
 * Refreshes a recycler's whole adapter; a recycler with no adapter is skipped.
 */
package com.dorderio.core.base.recycler

internal object NotifyDataSetChanged : (Recycler<Any>) -> Unit {
    override fun invoke(recycler: Recycler<Any>) {
        recycler.adapter?.notifyDataSetChanged()
    }
}
