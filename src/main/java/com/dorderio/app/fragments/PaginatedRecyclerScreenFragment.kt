package com.dorderio.app.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.create.OnlinePhotoPicker
import com.dorderio.app.fragments.library.BrandKitColors
import com.dorderio.app.model.getRecyclerStateForKey
import com.dorderio.app.model.isRecyclerNearEnd
import com.dorderio.app.model.state
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.isSafe
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import kotlin.math.roundToInt

@StabilityInferred(parameters = 0)
abstract class PaginatedRecyclerScreenFragment<T> : RecyclerScreenFragment<T>() {

    val repository: Repository = Dorderio.repository

    /**
     * @param later Runs the check on the next loop instead of right away.
     */
    fun checkForNewPage(later: Boolean = true) {
        fun check() {
            if (isPaginationAllowed() && !loadingNextPage &&
                isRecyclerNearEnd(horizontal = this is BrandKitColors, paginateEarly = spanCount * 3) {
                    hasMorePagesCached()
                }
            ) {
                // Set before loading starts so repeated scroll callbacks cannot request the same
                // page twice; footerCount also reads it to show the progress footer.
                loadingNextPage = true
                setRefreshing(true)
                fetchItems(false)
            }
        }

        // Delayed by one loop so the check sees the layout after newly added items have been
        // measured.
        if (later) runDelayed(0L) {
            check()
        } else check()
    }

    var loadingNextPage = false
    var pendingReset = false

    private val viewsById = mutableMapOf<Int, View?>()

    /** Whether a next page can be asked for: the last one was not the end of the list. */
    open fun canPaginate() = state.hasMore && isPaginationEnabled

    override val canLoadMore: Boolean get() = canPaginate()

    var lastScrollTimeMillis = 0L
    var velocityX = 0.0
    var velocityY = 0.0

    open fun onLoadingChanged(loading: Boolean) {}

    open fun onLoadingFinished() {
        onLoadingChanged(false)
    }

    inner class FooterViewHolder(v: View) : ItemHolder(v)

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super.onScreenCreated(savedInstanceState)

        setupPagination()

        /**
         * A signed-out online photo picker cannot paginate, so its empty view becomes a sign-in
         * prompt.
         */
        if (isOnlinePhotoPicker() && !isSignedIn()) {
            (emptyView as? TextView)?.setText(R.string.sign_in)
            emptyView?.setOnClickListener(FragmentClickListener(this, 3))
        }
    }

    override val footerCount: Int get() {
        // The progress footer exists only while a next page is loading, so it must be removed
        // before items are inserted after it.
        return if (isPaginationAllowed() && loadingNextPage)
            1
        else
            0
    }

    /** Takes the progress row, shown while the next page loads, off the end of the list. */
    fun removeFooter() {
        if (loadingNextPage) {
            loadingNextPage = false
            notifyItemRemoved(items.size)
        }
    }

    open fun hasMorePagesCached(): Boolean = state.hasMore

    /** No further page is to be loaded for this list: its paging state ends and the progress row goes. */
    fun paginationComplete() {
        state.hasMore = false
        removeFooter()
    }

    /** Shows the kept items again and ends the loading state, as a retry that needs no fetch. */
    fun onRetry() {
        refreshFromCache()
        onRefreshFinished()
    }

    /** Marks the list's data out of date and fetches it again from the first page. */
    fun forceRefresh() {
        clearCache()
        refreshFromNetwork()
    }

    private var itemsPerPage = 0

    /** A page of this list holds [pages] x [perPage] items ([pageSize]). */
    fun setItemsPerPage(pages: Int, perPage: Int) {
        itemsPerPage = pages * perPage
    }

    override val pageSize: Int get() = if (itemsPerPage > 0) itemsPerPage else super.pageSize

    /**
     * Keeps the list in its loading state (spinner on, no empty view) while [loading] waits for
     * what it needs first; otherwise loads its next page.
     */
    fun setLoadingState(loading: Boolean) {
        if (loading) {
            setRefreshing(true)
            emptyView?.visibility = View.GONE
        } else
            fetchItems(false)
    }

    /**
     * A refresh replaced the list kept under [dataKey]: its paging state drops the local adds and
     * removals and the changed mark; for this list, a page still loading redraws all rows when it ends.
     */
    fun resetPagination(dataKey: String) {
        dataKey.getRecyclerStateForKey().apply {
            totalPlusLocal = 0
            offset = 0
            isDirty = false
        }

        if (dataKey == this.dataKey && loadingNextPage)
            pendingReset = true
    }

    /** Marks this list's data as loaded now (fresh until it expires), or as out of date. */
    fun setDataLoaded(loaded: Boolean) {
        if (loaded) setLastUpdate() else clearCache()
    }

    val isPaginationEnabled: Boolean get() = !isOnlinePhotoPicker() || isSignedIn()
    override val emptyViewEnabled: Boolean get() = !isPaginationEnabled

    open fun isPaginationAllowed() = isPaginationEnabled

    /**
     * A screen still fetching its next page is not treated as loaded.
     */
    override val isLoaded: Boolean get() = super.isLoaded && !loadingNextPage

    override fun getItemLayoutId(viewType: Int): Int {
        return when (viewType) {
            Recycler.FOOTER_VIEW -> R.layout.progress_pagination
            else -> throw IllegalStateException("Must implement getItemLayoutId and only call super for viewType = Recycler.FOOTER_VIEW")
        }
    }

    override fun onRefresh() {
        if (isPaginationEnabled)
            onLoadingChanged(true)
        else
            removeFooter()
    }

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<T> {
        return when (viewType) {
            Recycler.FOOTER_VIEW -> FooterViewHolder(v)
            else -> throw IllegalStateException("Must implement createViewHolder and only call super for viewType = Recycler.FOOTER_VIEW")
        }
    }

    /** Listens to the list's scrolling to load the next page near its end. */
    open fun setupPagination() {
        if (isPaginationAllowed()) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        val now = System.currentTimeMillis()
                        lastScrollTimeMillis = now

                        // Velocity is cleared only while more content lies ahead on that axis, so
                        // a value measured at the end is kept for the fling after the next page
                        // arrives.
                        if (recyclerView.canScrollHorizontally(1))
                            velocityX = 0.0

                        if (recyclerView.canScrollVertically(1))
                            velocityY = 0.0
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dx > 0 || dy > 0) {
                        // Velocity is only sampled while the list is settling after a drag; the
                        // lastScrollTimeMillis guard skips the case where no drag has set a start
                        // time yet.
                        if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollTimeMillis > 0) {
                            val now = System.currentTimeMillis()
                            // Elapsed time converted to seconds so velocity comes out in pixels
                            // per second; dy of 60 over 0.02 s gives 3000.
                            val secondsSinceLast = (now - lastScrollTimeMillis) / 1e3
                            lastScrollTimeMillis = now

                            velocityX = dx / secondsSinceLast
                            velocityY = dy / secondsSinceLast
                        }

                        checkForNewPage(false)
                    } else if (dx < 0 || dy < 0) {
                        velocityX = 0.0
                        velocityY = 0.0
                    }
                }
            })
        }
    }

    override fun clearViewCache() {
        viewsById.clear()
    }

    /**
     * A missing view returns null without being stored, so a lookup before the view exists is
     * retried later.
     */
    /** Finds the view of [id] in this screen's view, once. */
    open fun findViewByIdCached(id: Int): View? = viewsById.getOrPut(id) {
        view?.findViewById(id) ?: return null
    }

    open fun isOnlinePhotoPicker() = this is OnlinePhotoPicker

    override fun onScreenSelected() {
        setRefreshing(true)
        onRefresh()
    }

    /** Shows [items] in place of the current ones (null reloads them). */
    open fun addAllItems(items: Collection<T>?) {
        setItems(items)
        checkForNewPage(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        checkForNewPage(false)
    }

    override fun addItems(atIndex: Int, items: Collection<T>) {
        // Captured before removeFooter and super.addItems, because setRefreshing(false) elsewhere
        // clears loadingNextPage and the flag decides whether the fling resumes.
        val wasLoadingNextPage = loadingNextPage

        if (wasLoadingNextPage)
            removeFooter()

        super.addItems(atIndex, items)

        checkForNewPage()

        // Half of the last measured scroll velocity is replayed as a fling, so each page that
        // arrives after a fling continues it more weakly; 3000 px/s becomes a 1500 px/s fling,
        // then 750 on the next page.
        val scrollX = velocityX / 2.0
        val scrollY = velocityY / 2.0

        if (wasLoadingNextPage && (scrollX > 0.0 || scrollY > 0.0)) {
            // Keeps the fling going once the next page has been added
            velocityX = scrollX
            velocityY = scrollY
            if (!isSafe) return
            recyclerView.fling(scrollX.roundToInt(), scrollY.roundToInt())
        }
    }

    override fun setRefreshing(refreshing: Boolean) {
        // While a next page is loading, the normal refresh indicator is bypassed and the state is
        // handled on the main thread instead.
        if (loadingNextPage)
            launchOnMain(lifecycleScope) {

                // Only ending the refresh clears the paging flag; starting one keeps it set.
                if (!refreshing)
                    loadingNextPage = false

                emptyView?.visibility = if (!refreshing && emptyViewEnabled && isEmpty()) View.VISIBLE else View.GONE

                if (refreshing && !pendingReset && isSafe) {
                    // The progress row (footerCount) appears after the items once the list is laid out.
                    recyclerView.post { notifyItemInserted(items.size) }
                } else if (!refreshing && pendingReset) {
                    pendingReset = false
                    notifyItemRangeChanged(0, items.size)
                }
            }
        else {
            setRefreshingAsync(refreshing)
        }
    }
}
