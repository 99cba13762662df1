/*
 * Highlights rows of a RecyclerView as drop targets while an item is dragged, and posts a
 * parent-change event when the item is dropped on one. onDrag routes each drag action. Start
 * pulses every DropProvider row. Enter, location and exit find the row under the pointer with
 * findChildUnder and move the highlight according to canDrop. End resets all rows, and drop
 * rechecks the target before posting. highlightedView is the shared state, and the old highlight
 * is always cleared before a new one is set, so this listener scales at most one row at a time.
 * startDrag begins the drag and passes the item as local state.
 */
package com.dorderio.app.fragments

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Build
import android.view.DragEvent
import android.view.DragEvent.ACTION_DRAG_ENDED
import android.view.DragEvent.ACTION_DRAG_ENTERED
import android.view.DragEvent.ACTION_DRAG_EXITED
import android.view.DragEvent.ACTION_DRAG_LOCATION
import android.view.DragEvent.ACTION_DRAG_STARTED
import android.view.DragEvent.ACTION_DROP
import android.view.View
import android.view.ViewParent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Event
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.logException
import java.util.concurrent.CancellationException

interface FolderDragListener : View.OnDragListener {

    /**
     * When this is null or its view is destroyed, dragRecyclerView is null and the row lookups
     * below do nothing.
     */
    val dragRecycler: Recycler<*>?

    /**
     * Decides whether the view this item is associated with can receive dragged items.
     */
    interface DropProvider {
        // Consulted only when parent is null, to allow or refuse drops at root level.
        fun isDropEnabled(): Boolean
        val parent: Any?

        val targetView: View?

        val dropScale: Float

        // Refuses the drop when there is no local state or the local state equals this provider's
        // parent, and refuses root-level rows whose isDropEnabled is false. With a targetView, the
        // pointer must also lie inside dropView's bounds. Without one, the whole row accepts.
        fun canDrop(event: DragEvent, recyclerView: RecyclerView, view: View?, dropView: View): Boolean {
            val target = targetView

            if (event.localState == null || event.localState == parent) {
                // Restrict by parent
                return false
            } else if (parent == null && !isDropEnabled()) {
                // Restrict by root level
                return false
            } else if (target != null) {
                // Restrict by location within the view
                var sibling = dropView as? ViewParent
                var relativeLeft = 0
                var relativeTop = 0

                // Climbs through recyclerView itself and plain views and stops at the first other
                // RecyclerView, so the offsets include recyclerView's own position. Example:
                // dropView at left 10, inside a row at left 100, inside recyclerView at left 20,
                // gives relativeLeft 130.
                while (sibling != null && (sibling == recyclerView || sibling !is RecyclerView)) {
                    relativeLeft += (sibling as View).left
                    relativeTop += sibling.top
                    sibling = (sibling as ViewParent).parent
                }

                // These are the right and bottom edges. With width 50, the example accepts x from
                // 130 to 180.
                val relativeWidth = relativeLeft + dropView.width
                val relativeHeight = relativeTop + dropView.height

                return relativeLeft <= event.x && event.x <= relativeWidth && relativeTop <= event.y && event.y <= relativeHeight
            }

            return true
        }
    }

    var highlightedView: View?
    
    val dragRecyclerView: RecyclerView?
        get() = dragRecycler?.takeIf { !it.isViewDestroyed() }?.recyclerView

    /**
     * Deselects the highlighted view, animates it back to scale 1 over 200 ms, and then forgets it
     * so the next target can be highlighted.
     */
    fun clearDropTarget(animate: Boolean) {
        highlightedView?.isSelected = false

        if (highlightedView != null) {
            val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f)
            val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f)
            ObjectAnimator.ofPropertyValuesHolder(highlightedView, scaleX, scaleY).apply {
                duration = 200
                start()
            }
        }

        highlightedView = null
    }

    /**
     * Visits only the rows currently attached, skipping exclude and rows whose ViewHolder is not a
     * DropProvider, and passes targetView if set, else the row. With keepHighlight false, the
     * reference is dropped without deselecting or rescaling, so the action must reset the views
     * itself.
     */
    fun forEachProvider(exclude: View?, keepHighlight: Boolean, action: (View, DropProvider) -> Unit) {
        dragRecyclerView?.let { rv ->
            val c = rv.childCount
            var i = 0

            while (i < c) {
                val v = rv.getChildAt(i++)

                if (v != exclude) {
                    (dragRecyclerView?.getChildViewHolder(v) as? DropProvider)?.let { dp ->
                        (dp.targetView ?: v)?.let { pv ->
                            action(pv, dp)
                        }
                    }
                }
            }
        }

        if (!keepHighlight)
            highlightedView = null
    }

    /**
     * Returns null when no row is under the pointer or when that row is the view receiving the
     * event. For a Fragment listener, the left/top of the ancestor sitting directly inside the
     * outer RecyclerView is subtracted first. Example: x 300 with that ancestor at left 120 probes
     * x 180.
     */
    fun findChildUnder(view: View?, event: DragEvent): View? {
        return dragRecyclerView?.let { rv ->
            var offsetX = 0
            var offsetY = 0

            if (this is Fragment) {
                // Offset by the ancestor that sits directly inside an outer RecyclerView
                var sibling = rv.parent
                var decendant: ViewParent = rv
                while (sibling !is RecyclerView) {
                    decendant = sibling
                    sibling = sibling.parent
                }
                val relativeRoot = decendant as View

                offsetX = relativeRoot.left
                offsetY = relativeRoot.top
            }

            rv.findChildViewUnder((event.x - offsetX), (event.y - offsetY))?.takeIf { it != view }
        }
    }

    override fun onDrag(view: View?, event: DragEvent?): Boolean {
        if (event == null)
            return false

        when (event.action) {
            // Pulses each candidate to dropScale and back once. Returning true keeps this view
            // receiving the rest of the drag.
            ACTION_DRAG_STARTED -> {
                forEachProvider(view, true) { pv, dp ->
                    val scaleX = PropertyValuesHolder.ofFloat("scaleX", dp.dropScale)
                    val scaleY = PropertyValuesHolder.ofFloat("scaleY", dp.dropScale)

                    ObjectAnimator.ofPropertyValuesHolder(pv, scaleX, scaleY).apply {
                        duration = 200
                        repeatCount = 1
                        repeatMode = ValueAnimator.REVERSE
                        start()
                    }
                }
                return true
            }
            ACTION_DRAG_ENTERED, ACTION_DRAG_LOCATION, ACTION_DRAG_EXITED -> {
                val childUnder = findChildUnder(view, event)

                // Over empty space the highlight is cleared, and only ACTION_DRAG_ENTERED returns
                // true.
                if (childUnder == null) {
                    clearDropTarget(event.action == ACTION_DRAG_ENTERED)
                    return event.action == ACTION_DRAG_ENTERED
                }

                val recyclerView = dragRecyclerView
                val dp = recyclerView?.getChildViewHolder(childUnder) as? DropProvider
                val dropView = dp?.targetView ?: childUnder

                // Nothing to do when this child is already highlighted as its own drop view
                if (dropView != highlightedView || dropView != childUnder) {
                    // Exiting, a row that is not a provider, or a refused drop all clear the
                    // highlight.
                    if (event.action != ACTION_DRAG_EXITED && dp != null && recyclerView != null && dp.canDrop(event, recyclerView, childUnder, dropView)) {
                        if (dropView != highlightedView) {
                            clearDropTarget(false)
                            dropView.isSelected = true
                            val scaleX = PropertyValuesHolder.ofFloat("scaleX", dp.dropScale)
                            val scaleY = PropertyValuesHolder.ofFloat("scaleY", dp.dropScale)
                            ObjectAnimator.ofPropertyValuesHolder(dropView, scaleX, scaleY).apply {
                                duration = 200
                                start()
                            }
                            highlightedView = dropView
                        }
                    } else {
                        clearDropTarget(false)
                    }
                }

                if (event.action == ACTION_DRAG_ENTERED)
                    return true
            }
            ACTION_DRAG_ENDED -> {
                // Resets immediately instead of animating, which also covers rows still mid-pulse.
                forEachProvider(view, false) { pv, _ ->
                    pv.scaleX = 1f
                    pv.scaleY = 1f
                    pv.isSelected = false
                }
            }
            ACTION_DROP -> {
                // Recheck parent and location just before moving
                val childUnder = findChildUnder(view, event)

                if (childUnder != null) {
                    val recyclerView = dragRecyclerView
                    val dp = recyclerView?.getChildViewHolder(childUnder) as? DropProvider

                    // Uses the same checks as during hover, because the pointer may have moved
                    // since the last location event.
                    if (dp != null && recyclerView != null && dp.canDrop(event, recyclerView, childUnder, dp.targetView ?: childUnder))
                        // Hands the dragged item and the target's parent to the handler of this
                        // command event.
                        Event("cmdUpdateParentIdOfElement", data = event.localState, secondaryPayload = dp.parent).postDelayed(0L)
                }
            }
        }

        return false
    }

    companion object {
        /**
         * Uses the deprecated startDrag below API 24. item becomes the local state that canDrop
         * compares with each provider's parent.
         */
        fun startDrag(recycler: Recycler<*>, v: View, item: Any) {
            try {
                val ds = View.DragShadowBuilder(v)

                if (Build.VERSION.SDK_INT < 24) {
                    @Suppress("DEPRECATION")
                    v.startDrag(null, ds, item, 0)
                } else {
                    v.startDragAndDrop(null, ds, item, 0)
                }

                recycler.onDragStarted(0, null)
            } catch (t: Throwable) {
                // Cancellation is rethrown so it keeps propagating. Any other failure is logged
                // and the drag is abandoned.
                if (t is CancellationException)
                    throw t
                logException(6, t)
            }
        }
    }
}
