package com.dorderio.core.base.recycler

/** A child screen of a recycler screen that rebuilds its scroll listeners when its parent does. */
interface ScrollListenerHost {
    fun recreateScrollListeners()
}
