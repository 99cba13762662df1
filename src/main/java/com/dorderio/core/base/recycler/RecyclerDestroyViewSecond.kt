package com.dorderio.core.base.recycler

/**
 * Forwards to the screen's onDestroyView with no other work.
 */
private class RecyclerDestroyViewSecond : ((RecyclerScreen) -> Unit) {
    override fun invoke(screen: RecyclerScreen) = screen.onDestroyView()
}
