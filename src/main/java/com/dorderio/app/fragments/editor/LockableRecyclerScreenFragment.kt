/*
 * Manages the nested-scrolling lock of a paginated recycler list. The starting lock value comes
 * from the arguments, and restrictions come from saved state or the arguments. On vertical
 * layouts, a scroll listener unlocks nested scrolling once the last item is visible, and collapses
 * the activity's app bar when a downward scroll hits the bottom while unlocked. A
 * "cmdToggleNestedScrollingLock" event sets an override. That override is then reapplied when the
 * screen is created, after items are added, and after a child screen replaces this one.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isRestrictedBy
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.RecyclerSpacingDecoration
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.isActive
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.log
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** A [PaginatedRecyclerScreenFragment] which can toggle nested scrolling of its item list and collapses the parent
 * activity's app bar when scrolled to the bottom, with child screens and event-based commands to control this. */
abstract class LockableRecyclerScreenFragment<T> : PaginatedRecyclerScreenFragment<T>() {
    /**
     * When true, the bottom-of-list app bar collapse is suppressed. It is read once in onCreate,
     * and setNestedScrollingLocked changes only the RecyclerView, never this flag.
     */
    var nestedScrollingLock = false

    /**
     * Stays null until an event supplies a flag; once set, it wins over the default in
     * updateScrollingLock.
     */
    private var lockOverride: Boolean? = null

    private val viewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun findViewByIdCached(id: Int): View? =
        viewCache.getOrPut(id) {
            // The non-local return skips getOrPut's insertion, so a view that is not found yet is
            // not cached and is looked up again on the next call.
            view?.findViewById(id) ?: return null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Defaults to locked when there are no arguments or the key is absent; replaceChildScreen
        // writes this key for child screens.
        nestedScrollingLock = arguments?.getBoolean("cmdToggleNestedScrollingLock", true) ?: true

        // Saved state is preferred over arguments, so restrictions written by onSaveInstanceState
        // survive recreation.
        if ((savedInstanceState ?: arguments)?.containsKey("argRestrictions") == true) {
            restrictions = JSONObject((savedInstanceState ?: arguments)!!.getString("argRestrictions")!!)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("argRestrictions", restrictions.toString())
    }

    open fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdToggleNestedScrollingLock" -> setNestedScrollingLocked(event.flag!!.also { lockOverride = it })
        }
    }

    /**
     * Assigned in setupPagination, so updateScrollListener must not run before that.
     */
    protected lateinit var verticalScrollListener: RecyclerView.OnScrollListener

    override fun setupPagination() {
        super.setupPagination()

        verticalScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateScrollingLock(this@LockableRecyclerScreenFragment)

                // For example, dy = 12 on a downward scroll with canScrollVertically(1) false
                // counts as the bottom, but only while the lock flag is false.
                val atBottom = !nestedScrollingLock && dy > 0 && !recyclerView.canScrollVertically(1)

                if (atBottom)
                    toolbarActivity?.appBarLayout?.setExpanded(false)
            }
        }

        updateScrollListener()
    }

    open fun updateScrollListener() {
        setupLayoutManager()
        // Removing first keeps repeated calls from attaching the listener twice.
        recyclerView.removeOnScrollListener(verticalScrollListener)

        // Other layout managers yield null, so they get no listener.
        val orientation = (layoutManager as? LinearLayoutManager)?.orientation
            ?: (layoutManager as? StaggeredGridLayoutManager)?.orientation

        if (orientation == RecyclerView.VERTICAL)
            recyclerView.addOnScrollListener(verticalScrollListener)
    }

    protected var restrictions = JSONObject()

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        // Reapplies an override received earlier, because the screen's views are new.
        lockOverride?.let(::setNestedScrollingLocked)
    }

    final override fun replaceChildScreen(
        screen: ScreenFragment,
        targetId: Int,
        transition: Transition?,
        fadeIn: Boolean,
        allowBackStack: Boolean
    ) {
        // The child screen starts with this screen's lock value through its own onCreate.
        ensureArguments(screen).putBoolean("cmdToggleNestedScrollingLock", nestedScrollingLock)

        super.replaceChildScreen(screen, targetId, transition, fadeIn, allowBackStack)

        // Re-posts the override 200 ms later as an event, so handlers of
        // cmdToggleNestedScrollingLock apply it again after the swap.
        lockOverride?.let { Event("cmdToggleNestedScrollingLock", flag = it).postDelayed(200L) }
    }

    override fun addAllItems(items: Collection<T>?) {
        super.addAllItems(items)

        // New items can change whether the last item is visible, so the lock is re-evaluated, but
        // only when an override exists.
        if (lockOverride != null) {
            lifecycleScope.launchOnMain {
                updateScrollingLock(this@LockableRecyclerScreenFragment)
            }
        }
    }

    fun setNestedScrollingLocked(locked: Boolean) {
        // Without this check, the RecyclerView may not be available.
        if (isActive())
            recyclerView.isNestedScrollingEnabled = !locked
    }

    open fun isRestricted(restriction: String?): Boolean = restriction.isRestrictedBy(restrictions)

    /** Whether [item] heads a section; sections span the whole row of a grid. */
    open fun isSection(item: T): Boolean = false

    /**
     * A position outside items gives null, and so false.
     */
    override fun isItemFullSpan(position: Int): Boolean = items.getOrNull(position)?.let(::isSection) == true

    /** Lets a section's header [view] span the whole row (staggered grids read it from its layout params). */
    fun setUpSectionView(view: View) = view.makeFullSpan()

    /** Adds [horizontalDp] between columns and [verticalDp] between rows of the item grid. */
    fun setGridSpacingDimensions(horizontalDp: Int, verticalDp: Int) {
        // Each gap is halved. For example, 16 dp at density 2 becomes 32 px, then 16 px, and toInt
        // truncation can drop an odd pixel.
        val h = dpToPx(horizontalDp).toInt() / 2
        val v = dpToPx(verticalDp).toInt() / 2
        recyclerView.addItemDecoration(RecyclerSpacingDecoration(this, h, v, h, v))
    }

    /** Called after each layout manager setup, to fit the list to the app bar's current state. */
    open fun onSetupToolbar() {}

    override fun setupLayoutManager() {
        super.setupLayoutManager()
        // Runs after every layout manager setup, including the one in updateScrollListener.
        onSetupToolbar()
    }

    companion object {
        /**
         * If the lock flag is set and the last visible position equals the final index, nested
         * scrolling is enabled: with 20 items, a last visible position of 19 unlocks. Otherwise,
         * any override is applied.
         */
        fun updateScrollingLock(fragment: LockableRecyclerScreenFragment<*>) {
            try {
                val lm = fragment.layoutManager

                fun lastVisiblePosition() = fragment.lastVisiblePosition

                when {
                    fragment.nestedScrollingLock && lm != null && lastVisiblePosition() == lm.itemCount - 1 ->
                        fragment.setNestedScrollingLocked(false)
                    fragment.lockOverride != null -> fragment.setNestedScrollingLocked(fragment.lockOverride!!)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so that the coroutine launched from addAllItems can
                // still be cancelled; any other error is only logged.
                if (e is CancellationException) throw e
                log(6, e)
            }
        }
    }
}
