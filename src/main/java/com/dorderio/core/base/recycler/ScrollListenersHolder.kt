package com.dorderio.core.base.recycler

/** A child of a recycler activity that rebuilds its scroll listeners when the activity does. */
interface ScrollListenersHolder {
    fun recreateScrollListeners()
}
