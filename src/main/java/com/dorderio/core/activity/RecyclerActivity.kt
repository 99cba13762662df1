/*
 * A base activity for list screens that implements Recycler<T> by storing the rows in items and
 * answering its questions with defaults: one column, no pagination, no headers or footers, a page
 * size of 20 and a load-more threshold of 5. Views are looked up through a per-id cache, and the
 * isReloading and isLoadingMore flags decide whether a load may start. The activity's lifecycle
 * callbacks pass into the Recycler hooks: resume, pause, state saving, configuration change and
 * destroy. On creation the recycler is set up from saved state, the first load runs if needed, and
 * then onViewCreated is called. Subclasses change behaviour by overriding the open hooks, above
 * all the view holder factory chain.
 */
package com.dorderio.core.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.Dimension
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope as ownerLifecycleScope
import androidx.recyclerview.widget.FixedRecyclerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.recycler.DataChangeListener
import com.dorderio.core.base.recycler.EmptyViewHolder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.base.recycler.ScrollListenersHolder
import com.dorderio.core.view.Button
import kotlinx.coroutines.sync.Mutex
import com.dorderio.core.R.id as Id
import com.dorderio.core.R.layout as Layout
import com.dorderio.core.R.string as StringRes2

abstract class RecyclerActivity<T> : ToolbarActivity(), Recycler<T> {

    /**
     * Not assigned in this class, so reading it before a subclass or Recycler code sets it throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var scroller: RecyclerView.SmoothScroller
    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null
    /**
     * Written through setLoading. While it is true, canLoad is false and no load or load-more
     * starts.
     */
    override var isReloading = false
    open var hasMore = false
    override var onScrollListener: RecyclerView.OnScrollListener? = null

    /** Used for saving findViewById() calls and reducing expensive searches in the view tree. */
    private val viewCache = hashMapOf<Int, View?>()
    /**
     * A hit returns the stored view. A miss calls findViewById and stores only a non-null result,
     * so an id missing from the layout is searched again on every call.
     */
    fun getCachedView(@IdRes id: Int) = viewCache.get(id) ?: findViewById<View>(id)?.also { viewCache[id] = it }

    override fun findCachedViewById(@IdRes id: Int): View? = getCachedView(id)

    /**
     * The activity's own lifecycle scope, imported under an alias because this property has the
     * same name, so the initializer cannot refer to itself.
     */
    override val lifecycleScope: LifecycleCoroutineScope = ownerLifecycleScope
    override val loadMutex = Mutex()
    override val stateMutex = Mutex()

    override val items = ArrayList<T>()
    /**
     * -1 means nothing is selected. onItemSelected sets it only when isSelectionEnabled() is true.
     */
    open var selectedPosition = -1

    /**
     * The nullable cast makes this null when the layout has no srl view, so callers must handle a
     * screen without pull-to-refresh.
     */
    override val swipeRefreshLayout: SwipeRefreshLayout? get() = getCachedView(Id.srl) as SwipeRefreshLayout?

    override val recyclerView: RecyclerView get() = getCachedView(Id.rv) as FixedRecyclerView

    /** The list's view ([recyclerView]). */
    open val recycler: RecyclerView get() = recyclerView

    /**
     * Null when the current layout has no bRefresh view.
     */
    open fun refreshButton(): View? = getCachedView(Id.bRefresh) as Button?

    open fun createViewHolder(view: View): BaseItemViewHolder = EmptyItemViewHolder(view)

    /** The holder of a new row of [viewType]; by default the one-argument [createViewHolder]. */
    override fun createViewHolder(viewType: Int, view: View): RecyclerViewHolder<*> = onCreateViewHolder(viewType, view)

    /** The holder of a new row of [viewType] (the hook some lists override); by default the one-argument [createViewHolder]'s. */
    open fun onCreateViewHolder(viewType: Int, view: View): RecyclerViewHolder<*> = createViewHolder(view)

    /**
     * Resolves getViewHolder → createViewHolder(viewType, view) → onCreateViewHolder →
     * createViewHolder(view) → EmptyItemViewHolder. Overriding any step replaces every step after
     * it.
     */
    override fun getViewHolder(viewType: Int, v: View): RecyclerViewHolder<*> = createViewHolder(viewType, v)

    // List state

    override val allItems: List<T> get() = items

    /**
     * Resolved on each read, so overriding emptyTextRes changes the message with no other change.
     */
    override val emptyMessage: String get() = getString(emptyTextRes)

    override val emptyView: View? get() = getCachedView(Id.tvEmpty)

    /**
     * Built on first access, so an override of createScrollListener must not depend on state that
     * is set up later.
     */
    override val scrollHandler: ScrollListener<*> by lazy { createScrollListener() }

    /**
     * -1 in either field means no position is recorded.
     */
    override var savedScrollPosition: Int = -1
    override var pendingScrollPosition: Int = -1

    override var isLoadingInitial: Boolean = false

    /** Whether the last page has been loaded. */
    override var isFinished: Boolean = false

    /**
     * Changed only through setLoadingMore: set by loadNext and cleared by onDataLoaded.
     */
    private var isLoadingMore = false

    private var isScrollingToPosition = false

    private var dataChangeListener: DataChangeListener? = null

    /**
     * False while a full reload or a next-page load is running, which prevents two loads from
     * overlapping.
     */
    override val canLoad: Boolean get() = !isReloading && !isLoadingMore

    /**
     * True only for a paginated list that is not finished and is not loading. Because isPaginated
     * is false by default, loadNext does nothing unless a subclass enables pagination.
     */
    override val canLoadMore: Boolean get() = isPaginated && !isFinished && canLoad

    override val showsPlaceholders: Boolean get() = false

    override val tracksScrollElevation: Boolean get() = true

    override val isRecycleListenerEnabled: Boolean get() = true

    override val hasStableIds: Boolean get() = false

    override val staggered: Boolean get() = false

    override val footerCount: Int get() = 0

    override val hasEmptyItem: Boolean get() = false

    /**
     * Counts every adapter row. For example, with the defaults and 3 items the count is 0 + 0 + 3
     * + 0 = 3. With 2 headers, an empty item and 5 items it is 2 + 1 + 5 + 0 = 8.
     */
    override val itemCount: Int get() = headerCount + (if (hasEmptyItem) 1 else 0) + items.size + footerCount

    override val pageSize: Int get() = 20

    override val loadMoreThreshold: Int get() = 5

    /**
     * Does nothing, and keeps nothing, while there is no adapter. Otherwise it unregisters the
     * previous listener first, so at most one listener set here is registered at a time.
     */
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

    /**
     * SNAP_TO_START makes a smooth scroll stop with the target row at the top of the list, not
     * just barely visible.
     */
    override fun createSmoothScroller(): RecyclerView.SmoothScroller =
        object : LinearSmoothScroller(this) {
            override fun getVerticalSnapPreference() = SNAP_TO_START
        }

    /**
     * A full-span row takes all spanCount columns and every other row takes one. With the default
     * spanCount of 1 the result is always 1.
     */
    override fun getSpanSize(position: Int): Int = if (isItemFullSpan(position)) spanCount else 1

    override fun getItemSpan(position: Int): Int = getSpanSize(position)

    /**
     * Only real item indices are clickable. With 3 items, positions 0 to 2 give true and -1 or 3
     * give false.
     */
    override fun isClickable(position: Int): Boolean = position in items.indices

    override fun onItemSelected(position: Int) {
        if (isSelectionEnabled())
            selectedPosition = position
    }

    /** Whether a selected item is remembered as [selectedPosition]. */
    open fun isSelectionEnabled() = true

    /** Selects or deselects the item at [position] (a click on an item does so unless the list handles clicks itself). */
    open fun toggleItemSelection(position: Int, v: View) = Unit

    override fun setupItemView(view: View) {}

    override fun shouldNotifyItem(item: T): Boolean = false

    /**
     * Adding passes the item to addOrRemove. The remove methods below pass null to the same
     * method.
     */
    override fun add(position: Int, item: T) {
        addOrRemove(position, item)
    }

    /** Loads the next page of a paginated list ([fetchItems] without refresh). */
    override fun loadNext() {
        // The flag is set before the fetch, so another loadNext during that fetch sees canLoadMore
        // as false. onDataLoaded clears the flag again.
        if (canLoadMore) {
            setLoadingMore(true)
            fetchItems(false)
        }
    }

    override fun reloadPage() {
        refresh()
    }

    override fun cancelPendingUpdates() {}

    /** Marks the list's data as out of date. */
    override fun clearCache() {
        // Resets the recorded update time to 0.
        setLastUpdate(time = 0L)
    }

    /** Whether a refresh fetches the items from their source; lists that only show kept items answer false. */
    open val refreshesFromNetwork: Boolean get() = true

    /** A refresh fetches the items again from their source, or shows the kept ones again ([refreshesFromNetwork]). */
    override fun notifyRefreshStarted() {
        if (refreshesFromNetwork) refreshFromNetwork() else refreshFromCache()
    }

    /**
     * Clears the loading-more flag and ends the refresh state before onListUpdated, so the hook
     * sees a list that is no longer loading. onDataEmpty runs only when no items remain.
     */
    override fun onDataLoaded() {
        setLoadingMore(false)
        stopRefreshing()
        onListUpdated()

        if (items.isEmpty())
            onDataEmpty()
    }

    /** Called when a load finished with no items. */
    open fun onDataEmpty() = Unit

    override fun onScrollListenerReset() {}

    open fun createScrollListener() = ScrollListener(this)

    override fun createAdapter() = RecyclerItemAdapter(this)

    override val hostActivity: Activity get() = this

    override val toolbarActivity: ToolbarActivity get() = this

    /**
     * The simple class name, so every instance of the same activity class shares one key for cache
     * and expiry checks.
     */
    override val dataKey: String get() = javaClass.simpleName

    open fun refreshColor() = getAccentOrCustomColor(this)

    override val emptyViewEnabled: Boolean get() = true

    override val isPaginated: Boolean get() = false

    override val spanCount: Int get() = 1

    /**
     * Decided by needsNetworkRefresh, which checks isDataExpired against dataKey.
     */
    override val shouldReload: Boolean get() = needsNetworkRefresh()

    /** Whether the list's data must be fetched again (it is out of date by default). */
    open fun needsNetworkRefresh() = isDataExpired(dataKey)

    @get:Dimension
    override val spacing: Int get() = 0

    open fun layoutType(): Int = -4

    override val inflater: LayoutInflater get() = layoutInflater

    open fun extraPadding() = 0

    override val headerCount: Int get() = 0

    open fun itemHeight(viewType: Int) = ViewGroup.LayoutParams.WRAP_CONTENT

    @get:StringRes
    override val emptyTextRes: Int get() = StringRes2.no_results

    open fun emptyViewLayoutId() = Layout.item_empty

    open fun emptyViewSubtitle() = ""

    open fun columnTitle(column: Int): String? = null

    override val initialItems: List<T>? get() = emptyList()

    /**
     * Calls getCache on every read and does not keep the result.
     */
    override val cachedItems: List<T>? get() = getCache()

    open fun restoredItems(): List<T>? = null

    open fun isItemHighlighted(item: T) = false

    /**
     * Indexes items directly, so position must be within items.indices, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    open fun isPositionHighlighted(position: Int) = isItemHighlighted(items[position])

    /**
     * The && short-circuits: when the activity is not resumed, the Recycler default is never
     * asked.
     */
    override fun shouldRefresh(): Boolean = isResumed && super<Recycler>.shouldRefresh()

    open fun showRefreshButton() = false

    open fun reverseLayout() = false

    open fun hasFixedSize() = false

    open fun showsLoadingItem() = false

    override val showsDividers: Boolean get() = false

    open fun hasFooter() = false

    open fun showsLoadMore() = false

    open fun animateChanges() = true

    override fun isItemFullSpan(position: Int) = false

    override fun isSelectable(position: Int) = false

    /**
     * List positions are converted with toAdapterPosition before the adapter is notified. The same
     * holds for the move and range methods below.
     */
    override fun notifyItemChanged(position: Int) {
        notifyAdapterItemChanged(toAdapterPosition(position))
    }

    override fun notifyItemMoved(from: Int, to: Int) {
        notifyAdapterItemMoved(toAdapterPosition(from), toAdapterPosition(to))
    }

    override fun notifyItemRangeChanged(position: Int, count: Int) {
        // Only the start position is converted. The count is passed unchanged.
        notifyAdapterItemRangeChanged(toAdapterPosition(position), count)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun notifyDataSetChanged() {
        super<Recycler>.notifyDataSetChanged()
    }

    /**
     * Replaces the item, notifies its row and returns the old item. An out-of-range position makes
     * ArrayList.set throw before any notification.
     */
    override fun set(position: Int, item: T): T {
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    /**
     * indexOf gives -1 when the item is not in the list, and that -1 is passed on to addOrRemove.
     */
    override fun remove(item: T): T? = addOrRemove(items.indexOf(item), null)

    override fun remove(position: Int): T? = addOrRemove(position, null)

    override val fragment: Fragment? get() = null

    /** Header rows (before the items: negative positions) are of type -2, as the lists with headers lay them out; items 0. */
    override fun getItemViewType(position: Int) = if (position < 0) -2 else 0

    override fun onRefresh() {
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The parent's state is saved first, then the scroll position is added to the same bundle.
        saveScrollPosition(outState)
    }

    override fun onResume() {
        super.onResume()
        // The recycler resumes after the activity is resumed. onPause reverses this, stopping the
        // recycler before the activity pauses.
        onRecyclerResume()
    }

    override fun onPause() {
        onRecyclerStop()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigChanged(newConfig)
    }

    open fun columnWidth(column: Int) = dpToPx(44).toInt()

    /**
     * Pending updates are cancelled before the recycler's teardown, and both run before the
     * activity itself is destroyed.
     */
    override fun onDestroy() {
        cancelPendingUpdates()
        destroy()
        super.onDestroy()
    }

    /** The list's teardown ([Recycler.destroy]); the name is also Context's. */
    override fun destroy() {
        super<Recycler>.destroy()
    }

    @CallSuper
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        // The recycler must be initialised from saved state before the first load, because
        // loadIfNeeded fills it.
        setupRecycler(savedInstanceState)
        loadIfNeeded()
        // Runs after the first load has been triggered, so a subclass here already has a set-up
        // recycler.
        onViewCreated(savedInstanceState)
    }

    /** The screen's views and list are set up (called at the end of [onCreateFromBundle]). */
    open fun onViewCreated(savedInstanceState: Bundle?) = Unit

    override fun onToolbarChanged() {
        super.onToolbarChanged()
        // Sends a zero-distance scroll event so the listener runs again against the new toolbar
        // without the list moving.
        onScrollListener?.onScrolled(recyclerView, 0, 0)
    }

    override fun recreateScrollListeners() {
        super<Recycler>.recreateScrollListeners()
        // Also recreates the scroll listeners of every attached fragment that implements
        // ScrollListenersHolder.
        supportFragmentManager.fragments.filterIsInstance<ScrollListenersHolder>().forEach(ScrollListenersHolder::recreateScrollListeners)
    }

    override val layoutRes: Int get() {
        // The refresh-button layout is chosen only when showRefreshButton() returns true.
        return if (showRefreshButton())
            Layout.activity_list_with_refresh_button
        else
            Layout.activity_list
    }

    open fun onReset(reset: Boolean) = Unit

    override fun onItemsChanged() = Unit

    open fun onScrollStopped() = Unit

    open fun onListUpdated() = Unit

    override fun setMaxRecycledViews(viewType: Int, max: Int) {
        recyclerView.recycledViewPool.setMaxRecycledViews(viewType, max)
    }

    /**
     * A click only toggles selection, and toggleItemSelection does nothing unless it is
     * overridden.
     */
    override fun onItemClick(position: Int, v: View) = toggleItemSelection(position, v)
    override fun onItemLongClick(position: Int, v: View) = Unit
    open fun onEmptyViewCreated(view: View) = Unit

    override fun fixOutOfBoundsViewMarginFor(v: View) = v.fixOutOfBoundsViewMargin()

    /**
     * An inner class, so each holder is bound to its own activity instance as its Recycler.
     */
    abstract inner class RecyclerItemViewHolder(itemView: View, fixOutOfBoundsViewMargin: Boolean = true) : RecyclerViewHolder<T>(this@RecyclerActivity, itemView, fixOutOfBoundsViewMargin)

    /**
     * Passes false to the parent, then applies the margin fix itself in init through the
     * activity's fixOutOfBoundsViewMargin extension.
     */
    abstract inner class BaseItemViewHolder(itemView: View) : RecyclerItemViewHolder(itemView, false) {
        init {
            with(this@RecyclerActivity) { itemView.fixOutOfBoundsViewMargin() }
        }

        override fun bind(position: Int, item: T) = Unit

    }

    open inner class EmptyItemViewHolder(itemView: View): BaseItemViewHolder(itemView), EmptyViewHolder {
        /**
         * The row's layout must contain tvEmpty. Otherwise the null from findViewById fails when
         * assigned to this non-null property, and construction throws.
         */
        override val emptyView: TextView = itemView.findViewById(Id.tvEmpty)

        override fun reset() {
            emptyView.text = null
        }

        override fun bind(position: Int, item: T) = Unit
    }

    /**
     * Returns the coordinator layout when one exists, and otherwise the list view.
     */
    open fun containerView(): View? = coordinatorLayout ?: recyclerView
}
