/*
 * Function object that forwards the given screen fragment to its own onDestroyView.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.fragment.RecyclerScreenFragment

private class RecyclerDestroyViewSecond : ((RecyclerScreenFragment<*>) -> Unit) {
    override fun invoke(screen: RecyclerScreenFragment<*>) = screen.onDestroyView()
}
