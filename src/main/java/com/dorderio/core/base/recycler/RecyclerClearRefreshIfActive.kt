package com.dorderio.core.base.recycler

import com.dorderio.core.base.Config

/**
 * Notifies the configured tracker, if there is one, about this recycler.
 */
internal fun Recycler<*>.clearRefreshIfActive() {
    // Does nothing when no preference tracker is configured.
    Config.preferenceTracker?.onRecyclerAttached(this)
}
