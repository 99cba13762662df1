/*
 * Adds folder drop highlighting to scrolling during a drag for one Recycler. onDrag runs the
 * folder handling, then passes the event to the last screen of the fragment's child fragment
 * manager, or of the activity's manager. It does this only when that screen is a
 * FolderDragListener, and then returns the scroll listener's result.
 */
package com.dorderio.app.fragments

import android.view.DragEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.getLastScreen

class FolderDropAndScrollOnDragListener(recycler: Recycler<*>) : ScrollOnDragListener(recycler), FolderDragListener {

    override var highlightedView: View? = null

    override val dragRecycler: Recycler<*>?
        get() = (recyclerRef.get())

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        // Its result is discarded, and only ScrollOnDragListener's return value reaches the
        // system.
        super<FolderDragListener>.onDrag(v, event)
        (dragRecycler?.fragment?.childFragmentManager ?: (dragRecycler?.hostActivity as? FragmentActivity)?.supportFragmentManager)?.run {
            getLastScreen {
                if (it is FolderDragListener) {
                    it.onDrag(v, event)
                    true
                } else false
            }
        }
        return super<ScrollOnDragListener>.onDrag(v, event)
    }
}
