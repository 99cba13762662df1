package com.dorderio.core.base.recycler

import android.app.Activity
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import androidx.core.view.doOnNextLayout
import kotlinx.coroutines.sync.Mutex

/**
 * A [Recycler] shown inside another screen's row or view, such as a horizontal strip of items in
 * a list: it owns no screen, so its host (a fragment or an activity, see [FragmentNestedRecycler]
 * and [ActivityNestedRecycler]) supplies the context, and calls [onPause], [onConfigurationChanged]
 * and [onDestroyView] on it; [dispose] ends it for good. It has no refresh layout and no empty
 * view of its own.
 */
abstract class NestedRecycler<T>(final override val recyclerView: RecyclerView) : Recycler<T> {

    /** The activity of the host, as a [ToolbarActivity]. */
    abstract val contextActivity: ToolbarActivity?

    abstract val layoutInflater: LayoutInflater

    abstract val activity: Activity?

    // Host

    override val toolbarActivity: ToolbarActivity? get() = contextActivity

    override val hostActivity: Activity? get() = activity

    override val inflater: LayoutInflater get() = layoutInflater

    // Data

    override val loadMutex = Mutex()

    override val stateMutex = Mutex()

    override val items = ArrayList<T>()

    override val initialItems: List<T>? get() = null

    override val cachedItems: List<T>? get() = null

    override val allItems: List<T> get() = items

    override val dataKey: String get() = javaClass.simpleName

    @get:StringRes
    override val emptyTextRes: Int get() = R.string.no_results

    override val emptyMessage: String get() = recyclerView.context.getString(emptyTextRes)

    // Views

    override val swipeRefreshLayout: SwipeRefreshLayout? get() = null

    override val emptyView: View? get() = null

    override val emptyViewEnabled: Boolean get() = false

    override val scrollHandler: ScrollListener<*> by lazy { ScrollListener(this) }

    override var onScrollListener: RecyclerView.OnScrollListener? = null

    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    override var savedScrollPosition: Int = -1
    override var pendingScrollPosition: Int = -1

    // State

    override var isLoadingInitial: Boolean = false

    final override var isReloading: Boolean = false
        private set

    /** Whether the last page has been loaded. */
    override var isFinished: Boolean = false
        protected set

    private var isLoadingMore = false

    private var isScrollingToPosition = false

    private var isDisposed = false

    private var dataChangeListener: DataChangeListener? = null

    override val shouldReload: Boolean get() = isEmpty() || isCurrentDataExpired

    override val canLoad: Boolean get() = !isReloading && !isLoadingMore

    override val canLoadMore: Boolean get() = isPaginated && !isFinished && canLoad

    override val showsPlaceholders: Boolean get() = false

    /** A nested list scrolls inside its host, so it never lifts the host's toolbar. */
    override val tracksScrollElevation: Boolean get() = false

    override val isRecycleListenerEnabled: Boolean get() = true

    override val isPaginated: Boolean get() = false

    override val hasStableIds: Boolean get() = false

    override val showsDividers: Boolean get() = false

    override val staggered: Boolean get() = false

    override val spanCount: Int get() = 1

    override val headerCount: Int get() = 0

    override val footerCount: Int get() = 0

    override val hasEmptyItem: Boolean get() = false

    override val itemCount: Int get() = headerCount + (if (hasEmptyItem) 1 else 0) + items.size + footerCount

    override val pageSize: Int get() = 20

    override val loadMoreThreshold: Int get() = 5

    override val spacing: Int get() = 0

    // Setup

    /**
     * Gives the list a horizontal layout manager when its layout declares none, its adapter and its
     * scroll handler.
     */
    fun initAdapter() {
        if (recyclerView.layoutManager == null)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.adapter = createAdapter()
        recyclerView.removeOnScrollListener(scrollHandler)
        recyclerView.addOnScrollListener(scrollHandler)
        if (isRecycleListenerEnabled)
            recyclerView.setRecyclerListener(RecycledViewListener<T>())
    }

    override fun setOnDataChangeListener(listener: DataChangeListener) {
        val adapter = adapter ?: return
        dataChangeListener?.let { adapter.unregisterAdapterDataObserver(it) }
        dataChangeListener = listener
        adapter.registerAdapterDataObserver(listener)
    }

    override fun setLoading(loading: Boolean) {
        isReloading = loading
    }

    override fun setLoadingMore(loadingMore: Boolean) {
        isLoadingMore = loadingMore
    }

    override fun setScrollingToPosition(scrolling: Boolean) {
        isScrollingToPosition = scrolling
    }

    override fun createAdapter(): RecyclerItemAdapter<T> = RecyclerItemAdapter(this)

    override fun createSmoothScroller(): RecyclerView.SmoothScroller =
        object : LinearSmoothScroller(recyclerView.context) {
            override fun getHorizontalSnapPreference() = SNAP_TO_START
            override fun getVerticalSnapPreference() = SNAP_TO_START
        }

    // Rows

    override fun getItemViewType(position: Int): Int = 0

    override fun getViewHolder(viewType: Int, view: View): RecyclerViewHolder<*> = createViewHolder(viewType, view)

    override fun getItemDescription(position: Int): String = items.getOrNull(position)?.toString().orEmpty()

    override fun getSpanSize(position: Int): Int = if (isItemFullSpan(position)) spanCount else 1

    override fun getItemSpan(position: Int): Int = getSpanSize(position)

    override fun isItemFullSpan(position: Int): Boolean = false

    override fun isSelectable(position: Int): Boolean = false

    override fun isClickable(position: Int): Boolean = position in items.indices

    override fun onItemClick(position: Int, view: View) {}

    override fun onItemLongClick(position: Int, view: View) {}

    override fun onItemSelected(position: Int) {}

    override fun setupItemView(view: View) {}

    override fun fixOutOfBoundsViewMarginFor(view: View) {
        view.fixOutOfBoundsViewMargin()
    }

    override fun setMaxRecycledViews(viewType: Int, max: Int) {
        recyclerView.recycledViewPool.setMaxRecycledViews(viewType, max)
    }

    override fun shouldNotifyItem(item: T): Boolean = false

    // Changes

    override fun add(position: Int, item: T) {
        addOrRemove(position, item)
    }

    override fun set(position: Int, item: T): T? {
        if (position !in items.indices) return null
        val previous = items.set(position, item)
        notifyItemChanged(toAdapterPosition(position))
        return previous
    }

    override fun remove(position: Int): T? = addOrRemove(position, null)

    override fun remove(item: T): T? = items.indexOf(item).takeIf { it > -1 }?.let { remove(it) }

    // Loading

    /** A list that is not [isPaginated] has no next page. */
    override fun loadNext() {}

    override fun reloadPage() {
        if (!isDetached) refresh()
    }

    override fun cancelPendingUpdates() {}

    /** Marks the data of [dataKey] as out of date, so the next load refreshes it. */
    override fun clearCache() {
        setLastUpdate(time = 0L)
    }

    /** A nested list has nothing to fetch by default: the refresh ends at once. */
    override fun notifyRefreshStarted() {
        stopRefreshing()
    }

    override fun onDataLoaded() {
        setLoadingMore(false)
        stopRefreshing()
    }

    override fun onScrollListenerReset() {}

    // Host callbacks

    fun onPause() {
        if (!isDisposed) onRecyclerStop()
    }

    /** Rows are measured again for the new configuration; the layout manager is kept. */
    fun onConfigurationChanged(newConfig: Configuration) {
        if (!isDisposed && !isDetached)
            recyclerView.doOnNextLayout { notifyDataSetChanged() }
    }

    fun onDestroyView() {
        if (isDisposed) return
        detachScrollListener(true)
        dataChangeListener?.let { listener -> adapter?.unregisterAdapterDataObserver(listener) }
        dataChangeListener = null
        destroy()
    }

    /** Ends this list for good: its views are let go and its items dropped. */
    fun dispose() {
        if (isDisposed) return
        onDestroyView()
        isDisposed = true
        items.clear()
    }
}
