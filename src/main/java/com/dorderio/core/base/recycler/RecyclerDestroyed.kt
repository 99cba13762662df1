package com.dorderio.core.base.recycler

import com.dorderio.core.util.isAlive

/**
 * Whether the screen holding the list is gone (its fragment, or else its activity, no longer alive).
 * An extension, not a Recycler member: its getter would clash with Activity.isDestroyed() in RecyclerActivity.
 */
val Recycler<*>.isDestroyed: Boolean
    get() = fragment?.let { !isAlive(it) } ?: (hostActivity?.isDestroyed != false)
