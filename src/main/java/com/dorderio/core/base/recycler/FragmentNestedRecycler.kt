package com.dorderio.core.base.recycler

import android.app.Activity
import android.view.LayoutInflater
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity
import kotlinx.coroutines.launch

/**
 * Recycler nested in a fragment; a given holder takes it over, otherwise the fragment's
 * destruction disposes of it.
 */
abstract class FragmentNestedRecycler<T>(
    final override val fragment: ScreenFragment,
    recyclerView: RecyclerView,
    holder: RecyclerViewHolder<*>? = null
) : NestedRecycler<T>(recyclerView) {
    init {
        if (holder != null) {
            holder.item = this
        } else {
            // Runs in the fragment's lifecycle scope, so the watcher is cancelled with the
            // fragment; dispose runs once when DESTROYED is reached.
            fragment.lifecycleScope.launch {
                // Dispose of this recycler once the fragment reaches the DESTROYED state
                this@FragmentNestedRecycler.fragment.repeatOnLifecycle(Lifecycle.State.DESTROYED) {
                    this@FragmentNestedRecycler.dispose()
                }
            }
        }
    }

    final override val contextActivity
        get() = fragment.toolbarActivity

    final override val layoutInflater: LayoutInflater get() = fragment.layoutInflater

    /**
     * Null while the fragment is not attached to an activity.
     */
    final override val activity: Activity? get() = fragment.activity

    final override val lifecycleScope: LifecycleCoroutineScope get() = fragment.lifecycleScope
}
