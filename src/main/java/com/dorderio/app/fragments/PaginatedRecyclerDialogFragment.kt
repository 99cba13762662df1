/*
 * Adds on-demand paging to a recycler dialog, fetching the next page when the list nears its end
 * and showing a progress footer row at position items.size while it loads. Scrolling and list
 * updates call checkForNewPage. When the list is near the end and no page is loading, that sets
 * loadingNextPage, switches refreshing on and calls loadPage(clear = false). When the subclass
 * adds the new items, addItems removes the footer and checks again. It also resumes a fling with
 * half the measured scroll velocity, so momentum carries into the new page. loadingNextPage is
 * shared by every step and decides both the footer and how setRefreshing behaves.
 */
package com.dorderio.app.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.isRecyclerNearEnd
import com.dorderio.app.model.getRecyclerState
import com.dorderio.app.model.state
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerDialogScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import kotlin.math.roundToInt

@StabilityInferred(parameters = 0)
abstract class PaginatedRecyclerDialogFragment<T> : RecyclerDialogScreenFragment<T>() {
    @CallSuper
    override fun addItems(index: Int, items: Collection<T>) {
        // Read before removeFooter, which resets the flag.
        val wasLoadingNextPage = loadingNextPage

        if (wasLoadingNextPage)
            removeFooter()

        super.addItems(index, items)

        checkForNewPage(true)

        // Velocities are pixels per second, so a fling measured at 3000 px/s resumes at 1500. The
        // halved value is stored, so the next page's fling would start at 750.
        val dx = scrollVelocityX / 2
        var dy = scrollVelocityY / 2

        // Only forward (positive) momentum is resumed, and only when the items finish a page load,
        // not when items are added for other reasons.
        if (wasLoadingNextPage && (dx > 0 || dy > 0)) {
            scrollVelocityX = dx
            scrollVelocityY = dy

            if (Logger2.isAlive(this))
                recyclerView.fling(dx.roundToInt(), dy.roundToInt())
        }
    }

    /**
     * Default view type for the footer; subclasses may return another value.
     */
    open fun getFooterViewType() =
        1

    /**
     * Subclasses handle their own view types and delegate here only for Recycler.FOOTER_VIEW; any
     * other type throws.
     */
    override fun getItemLayoutId(viewType: Int) =
        when (viewType) {
            Recycler.FOOTER_VIEW -> R.layout.progress_pagination
            else -> throw IllegalStateException("Must implement getItemLayoutId and only call super for viewType = Recycler.FOOTER_VIEW")
        }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<T> =
        when (viewType) {
            Recycler.FOOTER_VIEW -> FooterViewHolder(v)
            else -> throw IllegalStateException("Must implement createViewHolder and only call super for viewType = Recycler.FOOTER_VIEW")
        }

    protected open fun loadPage(clear: Boolean) = Unit

    override fun onRefresh() {
        // A pull-to-refresh reloads from the first page and replaces the list.
        loadPage(clear = true)
    }

    @CallSuper
    override fun setItems(items: Collection<T>?) {
        super.setItems(items)

        checkForNewPage(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A new size or orientation can bring the end of the list into view without any scrolling.
        checkForNewPage(false)
    }

    /**
     * True while the next page is being loaded; reset when refreshing ends.
     */
    protected var loadingNextPage = false

    override fun setRefreshing(refreshing: Boolean) {
        // While a page is loading, refreshing only drives the footer row; otherwise the dialog's
        // normal refresh path is used.
        if (loadingNextPage) {
            lifecycleScope.launchOnMain {
                if (!refreshing)
                    loadingNextPage = false

                // The footer is hidden while refreshing is on, and when paging is off or no more
                // items follow.
                paginationView()?.visibility = if (refreshing || !isPaginationEnabled() || !hasMoreItems()) View.GONE else View.VISIBLE

                // Posting to the RecyclerView rebinds the footer after the current layout pass.
                if (refreshing && !refreshPending && Logger2.isAlive(this@PaginatedRecyclerDialogFragment))
                    recyclerView.post({ refreshFooter(items.size) })
                else if (!refreshing && refreshPending) {
                    refreshPending = false
                    refreshFooter(items.size)
                }
            }
        } else
            setRefreshingAsync(refreshing)
    }

    protected var refreshPending = false

    /** The progress row at the end of the list (adapter position items.size), while it is bound. */
    open fun paginationView(): View? =
        recyclerView.findViewHolderForAdapterPosition(items.size)?.takeIf { it.itemViewType == Recycler.FOOTER_VIEW }?.itemView

    /** A paginated dialog loads pages as its list nears the end; a subclass may turn that off. */
    open fun isPaginationEnabled(): Boolean = true

    /** Whether the last loaded page said more follow. */
    fun hasMoreItems(): Boolean = state.hasMore

    /** Rebinds the progress row at [position] so it shows the current loading state. */
    fun refreshFooter(position: Int) {
        notifyItemChanged(position)
    }

    /** Takes the progress row, shown while the next page loads, off the end of the list. */
    fun removeFooter() {
        if (loadingNextPage) {
            loadingNextPage = false
            // The footer exists only while a page loads, so the call is skipped otherwise to keep
            // adapter notifications matching the rows.
            notifyItemRemoved(items.size)
        }
    }

    /**
     * Stays 0 until the user first drags, so no velocity is measured before a drag.
     */
    private var lastScrollTime = 0L
    private var scrollVelocityX = 0.0
    private var scrollVelocityY = 0.0

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        lastScrollTime = System.currentTimeMillis()

                        // A fresh drag clears momentum on an axis that can still scroll forward.
                        // At the very end the old velocity is kept, so a page that arrives later
                        // still flings onward.
                        if (recyclerView.canScrollHorizontally(1))
                            scrollVelocityX = 0.0
                        if (recyclerView.canScrollVertically(1))
                            scrollVelocityY = 0.0
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                when {
                    dy > 0 -> {
                        // During a fling, velocity is the distance since the last callback divided
                        // by the elapsed time. For example, dy = 40 px over 16 ms gives 2500 px/s.
                        if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollTime > 0L) {
                            val currentTime = System.currentTimeMillis()
                            val dt = (currentTime - lastScrollTime) / 1_000.0
                            lastScrollTime = currentTime
                            scrollVelocityX = dx / dt
                            scrollVelocityY = dy / dt
                        }

                        checkForNewPage(false)
                    }
                    // Scrolling back up drops the momentum, so a page arriving later does not
                    // fling the list.
                    dy < 0 -> {
                        scrollVelocityX = 0.0
                        scrollVelocityY = 0.0
                    }
                }
            }
        })
    }

    private fun checkForNewPage(withDelay: Boolean) {
        if (withDelay)
            // After setItems or addItems, the check is deferred through runDelayed instead of
            // measuring the list in the same call.
            runDelayed(0L) {
                checkForNewPage(this@PaginatedRecyclerDialogFragment)
            }
        else
            checkForNewPage(this@PaginatedRecyclerDialogFragment)
    }

    override val canLoadMore: Boolean
        // We are not already trying to load another page
        // We can load another page
        get() = state.hasMore && !loadingNextPage

    inner class FooterViewHolder(v: View) : StaticViewHolder(v)

    companion object {
        fun <T> checkForNewPage(fragment: PaginatedRecyclerDialogFragment<T>) {
            // The flag is set before setRefreshing so that it takes the footer branch, and before
            // loadPage so that another scroll event cannot start a second load.
            if (!fragment.loadingNextPage && fragment.isRecyclerNearEnd(false, 3) { fragment.getRecyclerState().snapshot() }) {
                fragment.loadingNextPage = true
                fragment.setRefreshing(true)
                fragment.loadPage(clear = false)
            }
        }
    }
}
