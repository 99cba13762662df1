/*
 * Auto-scrolls a recycler's list while a drag gesture hovers near its top or bottom edge. onDrag
 * records the drag's screen Y in the shared dragScreenY, and computeScrollAmount turns that Y into
 * a signed pixel distance. That distance is applied at once and then repeated every 40 ms on the
 * main thread by scrollRunnable until it reaches zero or the drag ends. The scrolled view comes
 * from the parent fragment when that is a Recycler; otherwise it is the recycler itself.
 */
package com.dorderio.app.fragments

import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.dpAsPx
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.logException
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
open class ScrollOnDragListener(
    recycler: Recycler<*>
) : View.OnDragListener {

    /**
     * Held weakly so the listener does not keep the fragment alive; used to bound scrolling to the
     * nested list's area.
     */
    protected val recyclerRef: WeakReference<Recycler<*>> = WeakReference(recycler)

    /**
     * The list that actually scrolls: the parent fragment when it is a Recycler, otherwise the
     * given recycler.
     */
    private val scrollableRef: WeakReference<Recycler<*>> =
        WeakReference(recycler.fragment?.parentFragment as? Recycler<*> ?: recycler)

    /**
     * Height of the edge band at the top and bottom where a drag starts scrolling.
     */
    private val scrollZone = 48.dpAsPx.toInt()

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reschedules itself while the drag stays in an edge band, so scrolling continues even when no
     * new drag events arrive.
     */
    private val scrollRunnable = object : Runnable {
        override fun run() {
            val dy = computeScrollAmount()

            if (dy != 0) {
                getRecyclerView()?.scrollBy(0, dy)
                handler.postDelayed(this, 40L)
            } else {
                handler.removeCallbacks(this)
            }
        }
    }

    private val viewLocation = IntArray(2)

    private val dragViewLocation = IntArray(2)

    /** Computes how many pixels to scroll based on [dragScreenY] relative to the scrollable view's edges. */
    private fun computeScrollAmount(): Int {
        val scrollable = getRecyclerView() ?: return 0
        val nestedScrollable = recyclerRef.get()?.takeIf { !it.isViewDestroyed() }?.recyclerView ?: return 0

        // With a nested list, scroll only while the drag is within the nested list's vertical
        // bounds on screen.
        if (nestedScrollable != scrollable) {
            nestedScrollable.getLocationOnScreen(viewLocation)

            val localY = dragScreenY - viewLocation[1]

            if (localY !in 0..nestedScrollable.height)
                return 0
        }

        scrollable.getLocationOnScreen(viewLocation)

        val localY = dragScreenY - viewLocation[1]

        // Example with scrollZone 100 px, height 1000, bottomInset 50: localY 30 gives -70 (scroll
        // up). The bottom band starts past 850, so localY 900 gives 900-1000+100+50 = 50 (scroll
        // down).
        return when {
            localY < scrollZone -> localY - scrollZone
            localY > scrollable.height - (bottomInset + scrollZone) -> localY - scrollable.height + scrollZone + bottomInset
            else -> 0
        }
    }

    /**
     * Bottom system inset, which lifts the bottom band above the navigation area.
     */
    var bottomInset = 0

    init {
        // Insets are tracked only if the view exists at construction; otherwise bottomInset stays
        // 0.
        if (!recycler.isViewDestroyed()) {
            recycler.recyclerView.setOnApplyWindowInsets {
                bottomInset = it.systemWindowInsetBottom
            }
        }
    }

    private fun getRecyclerView(): RecyclerView? =
        scrollableRef.get()?.takeIf { !it.isViewDestroyed() }?.recyclerView

    /**
     * Tracks the Y coordinate of the drag events and scrolls the recycler view while a drag gesture is near its top or bottom edge.
     */
    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        if (v != null && event != null && event.action == DragEvent.ACTION_DRAG_LOCATION) {
            try {
                v.getLocationOnScreen(dragViewLocation)
                // Converts the event's view-local y into screen coordinates so both lists can
                // compare against it.
                dragScreenY = dragViewLocation[1] + event.y.toInt()

                // Clears any pending run so at most one scroll loop is scheduled.
                handler.removeCallbacks(scrollRunnable)

                val dy = computeScrollAmount()
                if (dy != 0) {
                    handler.postDelayed(scrollRunnable, 40L)
                    getRecyclerView()?.scrollBy(0, dy)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown; other failures are logged so the drag continues.
                if (e is CancellationException) throw e
                logException(6, e)
            }
        } else if (event != null && event.action == DragEvent.ACTION_DRAG_ENDED) {
            dragScreenY = 0
            handler.removeCallbacks(scrollRunnable)
        }

        // Returning true on STARTED and ENTERED keeps this view receiving the later location
        // events.
        return event != null && event.action == DragEvent.ACTION_DRAG_STARTED || event != null && event.action == DragEvent.ACTION_DRAG_ENTERED
    }

    /**
     * Lives in the companion, so every instance shares one drag position.
     */
    companion object {
        /** The Y coordinate of the last drag position in raw screen coordinates. */
        private var dragScreenY = 0
    }
}
