package com.dorderio.core.base.recycler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** The lifecycle of what one [RecyclerViewHolder] row hosts; it lives until [destroy]. */
class HolderLifecycle : LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = registry

    init {
        registry.currentState = Lifecycle.State.RESUMED
    }

    /** Ends the lifecycle; whatever observes it stops. */
    fun destroy() {
        if (registry.currentState != Lifecycle.State.INITIALIZED)
            registry.currentState = Lifecycle.State.DESTROYED
    }
}
