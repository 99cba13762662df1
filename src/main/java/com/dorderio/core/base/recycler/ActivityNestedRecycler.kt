/*
 * Binds a NestedRecycler to a ToolbarActivity. Every host accessor the base type asks for (the
 * context activity, the inflater, the activity and the coroutine scope) resolves to that one
 * activity, and the fragment accessor reports null. Construction either hands the recycler to a
 * given holder or, when there is no holder, ties its disposal to the activity's lifecycle.
 */
package com.dorderio.core.base.recycler

import android.app.Activity
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.launch

abstract class ActivityNestedRecycler<T>(
    final override val toolbarActivity: ToolbarActivity,
    recyclerView: RecyclerView,
    holder: RecyclerViewHolder<*>? = null
) : NestedRecycler<T>(recyclerView) {
    init {
        // With a holder, the recycler is stored in holder.item and no observer is added, so this
        // class never calls dispose in that case.
        if (holder != null) {
            holder.item = this
        } else {
            // A lifecycle observer receives the destroy event, so dispose runs once, at DESTROYED.
            toolbarActivity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                // Dispose of this recycler once the activity reaches the DESTROYED state
                override fun onDestroy(owner: LifecycleOwner) {
                    this@ActivityNestedRecycler.dispose()
                }
            })
        }
    }

    final override val contextActivity get() = toolbarActivity

    final override val layoutInflater: LayoutInflater get() = contextActivity.layoutInflater

    final override val activity: Activity get() = toolbarActivity

    final override val lifecycleScope: LifecycleCoroutineScope get() = toolbarActivity.lifecycleScope

    /**
     * Always null here, because the host is an activity and not a fragment.
     */
    final override val fragment: Fragment? get() = null
}
