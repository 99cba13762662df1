/*
 * Binds a NestedRecycler to a ScreenFragment. The inflater, the activity and the coroutine scope
 * come from the fragment, and the context activity comes from its toolbarActivity extension. With
 * a holder, the recycler is handed to holder.item; without one, disposal follows the fragment's
 * destroy event.
 */
package com.dorderio.core.base.recycler

import android.app.Activity
import android.view.LayoutInflater
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity

abstract class FragmentNestedRecycler<T>(
    final override val fragment: ScreenFragment,
    recyclerView: RecyclerView,
    holder: RecyclerViewHolder<*>? = null
) : NestedRecycler<T>(recyclerView) {
    init {
        if (holder != null) {
            holder.item = this
        } else {
            // A lifecycle observer receives the destroy event, so dispose runs once, at DESTROYED.
            fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
                // Dispose of this recycler once the fragment reaches the DESTROYED state
                override fun onDestroy(owner: LifecycleOwner) {
                    this@FragmentNestedRecycler.dispose()
                }
            })
        }
    }

    final override val contextActivity
        get() = fragment.toolbarActivity

    final override val layoutInflater: LayoutInflater get() = fragment.layoutInflater

    /**
     * This is nullable because Fragment.activity is null while the fragment is not attached.
     */
    final override val activity: Activity? get() = fragment.activity

    /**
     * This is the fragment's own lifecycle scope, not its view's, so coroutines launched here are
     * cancelled only when the fragment is destroyed.
     */
    final override val lifecycleScope: LifecycleCoroutineScope get() = fragment.lifecycleScope
}
