package com.dorderio.core.fragment

import androidx.lifecycle.lifecycleScope as ownerLifecycleScope
import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.Dimension
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.FixedRecyclerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.recycler.DataChangeListener
import com.dorderio.core.base.recycler.ItemViewCallbacks
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.base.recycler.ScrollListenerHost
import com.dorderio.core.util.hasView
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.toolbarActivityOf
import com.dorderio.core.view.Button
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

/**
 * A [Recycler] [ScreenFragment].
 */
abstract class RecyclerScreenFragment<T> : ScreenFragment(),
    Recycler<T> {
    // Recycler

    override var onScrollListener: RecyclerView.OnScrollListener? = null
    open lateinit var scroller: RecyclerView.SmoothScroller
    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    open var canRefresh: Boolean = false

    open var isPaging = false

    open var isScrollUpOverridden = false

    override val loadMutex: Mutex = Mutex()
    override val stateMutex: Mutex = Mutex()

    override val items = ArrayList<T>()

    open var selectedIndex = -1

    override val inflater: LayoutInflater get() {
        return activity?.layoutInflater ?: layoutInflater
    }

    override val hostActivity: Activity? get() = fragment.activity

    open val accentColor: Int get() = getAccentOrCustomColor(hostActivity)

    override val toolbarActivity: ToolbarActivity? get() = toolbarActivityOf(fragment)

    open fun activityOrNull(): ToolbarActivity? = toolbarActivity

    override val lifecycleScope: LifecycleCoroutineScope get() = ownerLifecycleScope

    override val fragment: Fragment get() = this

    // List state

    override val allItems: List<T> get() = items

    override val emptyMessage: String get() = getString(emptyTextRes)

    override val emptyView: View? get() = view?.findViewById(R.id.tvEmpty)

    override val emptyViewEnabled: Boolean get() = true

    override val scrollHandler: ScrollListener<*> by lazy { createScrollListener() }

    override var savedScrollPosition: Int = -1
    override var pendingScrollPosition: Int = -1

    override var isLoadingInitial: Boolean = false

    override var isReloading: Boolean = false
        protected set

    /** Whether the last page has been loaded. */
    override var isFinished: Boolean = false
        protected set

    private var isLoadingMore = false

    private var isScrollingToPosition = false

    private var dataChangeListener: DataChangeListener? = null

    override val shouldReload: Boolean get() = isEmpty() || isCurrentDataExpired

    override val canLoad: Boolean get() = !isReloading && !isLoadingMore

    override val canLoadMore: Boolean get() = isPaginated && !isFinished && canLoad

    override val showsPlaceholders: Boolean get() = false

    override val tracksScrollElevation: Boolean get() = true

    override val isRecycleListenerEnabled: Boolean get() = true

    override val isPaginated: Boolean get() = isPaging

    override val hasStableIds: Boolean get() = false

    override val showsDividers: Boolean get() = false

    override val staggered: Boolean get() = false

    override val spanCount: Int get() = defaultNumColumns

    override val headerCount: Int get() = if (hasHeader) 1 else 0

    override val footerCount: Int get() = if (hasFooter) 1 else 0

    override val hasEmptyItem: Boolean get() = false

    override val itemCount: Int get() = headerCount + (if (hasEmptyItem) 1 else 0) + items.size + footerCount

    override val pageSize: Int get() = 20

    override val loadMoreThreshold: Int get() = 5

    override val spacing: Int get() = 0

    override fun setOnDataChangeListener(listener: DataChangeListener) {
        // setupRecycler sets the listener before it makes the adapter: the adapter is made here then (it keeps it),
        // and a listener of the former view's adapter is not on it
        val adapter = adapter ?: createAdapter().also { this.adapter = it; dataChangeListener = null }
        dataChangeListener?.let { adapter.unregisterAdapterDataObserver(it) }
        dataChangeListener = listener
        adapter.registerAdapterDataObserver(listener)
    }

    override fun setLoading(loading: Boolean) {
        isReloading = loading
        if (loading) onLoadingStarted()
    }

    override fun setLoadingMore(loadingMore: Boolean) {
        isLoadingMore = loadingMore
    }

    override fun setScrollingToPosition(scrolling: Boolean) {
        isScrollingToPosition = scrolling
    }

    override fun createSmoothScroller(): RecyclerView.SmoothScroller =
        object : LinearSmoothScroller(requireContext()) {
            override fun getVerticalSnapPreference() = SNAP_TO_START
        }

    override fun getSpanSize(position: Int): Int = if (isItemFullSpan(position)) spanCount else 1

    override fun getItemSpan(position: Int): Int = getSpanSize(position)

    override fun isSelectable(position: Int): Boolean = position in items.indices && canSelect(items[position])

    override fun isClickable(position: Int): Boolean = position in items.indices

    override fun onItemSelected(position: Int) {
        selectedIndex = position
    }

    override fun setupItemView(view: View) {}

    override fun shouldNotifyItem(item: T): Boolean = false

    override fun add(position: Int, item: T) {
        addOrRemove(position, item)
    }

    override fun remove(position: Int): T? = addOrRemove(position, null)

    /** Loads the next page of a paginated list ([fetchItems] without refresh). */
    override fun loadNext() {
        if (canLoadMore) {
            setLoadingMore(true)
            fetchItems(false)
        }
    }

    override fun reloadPage() {
        if (!isDetached) refresh()
    }

    override fun cancelPendingUpdates() {}

    /** Marks the list's data as out of date. */
    override fun clearCache() {
        setLastUpdate(time = 0L)
    }

    /** Whether a refresh fetches the items from their source; lists that only show kept items answer false. */
    open val refreshesFromNetwork: Boolean get() = true

    /** A refresh fetches the items again from their source, or shows the kept ones again ([refreshesFromNetwork]). */
    override fun notifyRefreshStarted() {
        if (refreshesFromNetwork) refreshFromNetwork() else refreshFromCache()
    }

    /** A view standing over the list (outside it); it takes the list's shadow when the list scrolls under it. */
    open fun headerView(): View? = null

    override fun getElevatedView(): View? = headerView()

    override fun onDataLoaded() {
        setLoadingMore(false)
        stopRefreshing()
        onItemsLoaded()
    }

    override fun onScrollListenerReset() {}

    /** Called when the list becomes visible: its scroll elevation is attached again. */
    open fun onShown() {
        if (hasView(this)) {
            // Taken off first, so showing the list again never attaches the listener twice.
            onScrollListener?.let { recyclerView.removeOnScrollListener(it) }
            setupScrollElevation()
        }
    }

    /** Called when the list is hidden; [destroyed] when its view is going away for good. */
    open fun onHidden(destroyed: Boolean) {
        if (hasView(this)) detachScrollListener(destroyed)
    }

    /** Whether becoming visible is reported to [Config.recyclerCallbacks]. */
    open fun shouldReportVisibility(): Boolean = true

    // Views

    override val recyclerView: RecyclerView
        get() = view?.findViewById<FixedRecyclerView>(R.id.rv)!!

    override val swipeRefreshLayout: SwipeRefreshLayout?
        get() = view?.findViewById(R.id.srl)

    /** The list's view ([recyclerView]). */
    open val recycler: RecyclerView
        get() = recyclerView

    open val refreshButton: View?
        get() = view?.findViewById<Button>(R.id.bRefresh)

    open val contentView: View?
        get() = if (hasView(this)) recyclerView else view

    override fun setMaxRecycledViews(viewType: Int, max: Int) {
        recyclerView.recycledViewPool.setMaxRecycledViews(viewType, max)
    }

    /** Runs [block] on the main thread after [delayMs] ms, once the main thread has no other queued work. */
    fun executeOnIdle(delayMs: Long, block: () -> Unit) {
        com.dorderio.core.base.runDelayed(delayMs) {
            android.os.Looper.myQueue().addIdleHandler {
                block()
                false
            }
        }
    }

    /**
     * Requests a new layout only while nothing is loading or refreshing and the list has already been laid out.
     */
    fun requestLayoutIfIdle() {
        // Skipping the request while loading, refreshing or before the first layout pass avoids
        // forcing a relayout mid-update or before sizes are known.
        if (!isReloading && swipeRefreshLayout?.isRefreshing != true && recyclerView.isLaidOut) {
            recyclerView.requestLayout()
        }
    }

    // Recycler delegation

    override val initialItems: List<T>?
        get() = null

    open val hasInitialItems: Boolean
        get() = initialItems != null

    open fun loadItems(): List<T> = emptyList()

    /** Drops the shown rows and fills the list again from [loadItems]. */
    open fun clear() = setItems(loadItems())

    override val cachedItems: List<T>?
        get() = getCache()

    override val dataKey: String
        get() = screenName ?: javaClass.simpleName

    open fun hasCache(): Boolean = cachedItems != null && !isDataExpired(dataKey)

    open val isRecyclerEnabled: Boolean
        get() = true

    open val defaultNumColumns: Int
        get() = 1

    @get:Dimension
    open val sideMargin: Int
        get() = 0

    open val hasFooter: Boolean
        get() = false

    open val footerLayoutId: Int
        get() = 0

    open val hasHeader: Boolean
        get() = false

    open val headerLayoutId: Int
        get() = 0

    open val emptyViewType: Int
        get() = -4

    open fun itemWidth(viewType: Int): Int = -2

    open fun itemHeight(viewType: Int): Int = dpToPx(44).toInt()

    override fun isItemFullSpan(position: Int): Boolean = false

    open fun isStickyItem(position: Int): Boolean = false

    open val isNested: Boolean
        get() = false

    open val isHorizontal: Boolean
        get() = false

    open val reverseLayout: Boolean
        get() = false

    open val showsLoadingItem: Boolean
        get() = false

    open val animatesChanges: Boolean
        get() = true

    open fun itemLabel(position: Int): String? = null

    open val searchQuery: String
        get() = ""

    @get:StringRes
    override val emptyTextRes: Int
        get() = R.string.no_results

    override fun onItemClick(position: Int, v: View) {
        onItemClick(v, position)
    }

    /** The click listener of item rows made from now on (see [ItemViewHolder]); null = the holder's own click. */
    var itemListener: View.OnClickListener? = null

    /** The secondary (long) click listener of item rows made from now on; null = the holder's own long click. */
    var extraItemListener: View.OnLongClickListener? = null

    /** A click on the row of the item at [position] (the form some lists override). */
    open fun onItemClick(view: View, position: Int) {}

    override fun onItemLongClick(position: Int, v: View) {}

    open fun onItemsCleared() {}

    open fun onEmptyViewCreated(view: View) {}

    open fun onItemsLoaded() {}

    /** Whether a load shows the refresh spinner from its start (lists that show nothing until loaded). */
    open fun showProgressOnLoad(): Boolean = false

    open fun onLoadingStarted() {
        if (showProgressOnLoad()) setRefreshingAsync(true)
    }

    open fun isEnabled(position: Int): Boolean {
        // Throws if position is outside items, so adapter positions must be converted with
        // adapterPosition before reaching here.
        return canSelect(items[position])
    }

    open fun canSelect(item: T): Boolean = false

    override val isActive: Boolean
        get() = isResumed && super.isActive

    override fun getItemViewType(position: Int): Int = 0

    open fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    override fun createAdapter() = RecyclerItemAdapter(this)

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<T> = onCreateViewHolder(viewType, v)

    /** The holder of a new row of [viewType] (the hook some lists override); by default [createItemHolder]'s. */
    open fun onCreateViewHolder(viewType: Int, view: View): RecyclerViewHolder<T> = createViewHolder(view, viewType)

    /** The holder of a new row of [viewType] (the form some lists override); by default [createItemHolder]'s. */
    open fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<T> = createItemHolder(viewType, view)

    open fun createItemHolder(viewType: Int, v: View): ItemHolder = EmptyItemHolder(v)

    override fun fixOutOfBoundsViewMarginFor(v: View) {
        v.fixOutOfBoundsViewMargin()
    }

    override fun notifyItemChanged(index: Int) {
        // Callers pass an index into items; adapterPosition shifts it to the adapter's position,
        // for example past a header.
        notifyAdapterItemChanged(toAdapterPosition(index))
    }

    override fun notifyItemRangeChanged(index: Int, count: Int) {
        notifyAdapterItemRangeChanged(toAdapterPosition(index), count)
    }

    override fun notifyItemMoved(from: Int, to: Int) {
        notifyAdapterItemMoved(toAdapterPosition(from), toAdapterPosition(to))
    }

    override fun notifyItemRangeInserted(index: Int, count: Int) {
        notifyAdapterItemRangeInserted(toAdapterPosition(index), count)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun notifyDataSetChanged() {
        super<Recycler>.notifyDataSetChanged()
    }

    override fun set(position: Int, item: T): T {
        // Notifies only after the list is updated, so the rebound holder sees the new item.
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    /**
     * indexOf returns -1 for an item not in the list, and that -1 is passed on to remove(Int)
     * unchanged.
     */
    override fun remove(item: T): T? = remove(items.indexOf(item))

    open fun onRefreshAction() {
        onRefresh()
    }

    override fun onRefresh() {
        // A refresh can arrive after the view is gone; without this guard refresh would touch
        // a destroyed recyclerView.
        if (hasView(this)) {
            refresh()
        }
    }

    // LinearLost/ToolbarActivity

    override fun getLayoutRes(): Int =
        if (refreshLayoutUsed) R.layout.fragment_list_with_refresh_button else R.layout.fragment_list

    open val refreshLayoutUsed: Boolean get() = false

    open val emptyLayoutId: Int
        get() = R.layout.item_empty

    val headerPosition: Int
        get() =
            if (isLargeTablet) {
                if (isLandscape)
                    5
                else
                    4
            } else if (isTablet) {
                if (isLandscape)
                    4
                else
                    3
            } else {
                if (isLandscape)
                    3
                else 2
            }

    // ScreenFragment

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        setupRecycler(savedInstanceState)
        loadIfNeeded()

        // Called before loading so onShown runs for a screen already visible when created, not
        // only on later visibility changes.
        if (userVisible)
            onShown()

        if (shouldLoadItems()) {
            try {
                // initialItems wins when non-null; loadItems() runs only when no initial items are
                // declared at all. Failures are logged so screen creation continues, but a
                // CancellationException is rethrown so coroutine cancellation still propagates.
                (initialItems ?: if (hasInitialItems) null else loadItems())?.let { addItems(it) }
            } catch (e: Throwable) {
                // Rethrown rather than logged so a cancelled load unwinds instead of being treated
                // as an ordinary error.
                if (e is CancellationException) throw e
                logThrowable(3, e)
            }
        }

        onCreateView(savedInstanceState)
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        // The global callback fires only on becoming visible and only when shouldReportVisibility
        // allows; hiding always runs onHidden with false.
        if (visible && shouldReportVisibility()) {
            Config.recyclerCallbacks?.onRecyclerVisible(this)
        }

        if (visible)
            onShown()
        else
            onHidden(false)
    }

    /**
     * Items are only loaded up front when nothing is preset or cached and the host is a [DrawerActivity].
     */
    open fun shouldLoadItems(): Boolean = !hasInitialItems && !hasCache() && activity is DrawerActivity

    open fun screenTitle(): String {
        return dataKey
    }

    // Helpers

    override fun onScrollChanged() {
        // Replays a zero-distance scroll so listener logic such as paging checks reruns, except
        // during a load.
        if (!isReloading) {
            onScrollListener?.onScrolled(recyclerView, 0, 0)
        }
        super.onScrollChanged()
    }

    override fun canScrollUp(): Boolean =
        super.canScrollUp() || isScrollUpOverridden || hasView(this) && recyclerView.canScrollVertically(-1)

    override fun recreateScrollListeners() {
        super<Recycler>.recreateScrollListeners()
        // Child screens rebuild their listeners too, so nested lists are kept in step.
        childFragmentManager.fragments.filterIsInstance<ScrollListenerHost>().forEach(ScrollListenerHost::recreateScrollListeners)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The fragment handles the change first; the list part needs a live view and is skipped
        // after onDestroyView.
        super<ScreenFragment>.onConfigurationChanged(newConfig)
        if (hasView(this)) {
            onConfigChanged(newConfig)
        }
    }

    override fun onDestroyView() {
        // Hidden is reported with true before the list and fragment tear down, while views still
        // exist.
        onHidden(true)
        destroy()
        super<ScreenFragment>.onDestroyView()
    }

    override fun onPause() {
        // The list is paused before the fragment, mirroring onResume, where the fragment resumes
        // first.
        if (hasView(this)) {
            onRecyclerStop()
        }
        super<ScreenFragment>.onPause()
    }

    override fun refresh() = super<Recycler>.refresh()

    override fun onResume() {
        super<ScreenFragment>.onResume()
        if (hasView(this)) {
            onRecyclerResume()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ScreenFragment>.onSaveInstanceState(outState)
        if (hasView(this)) {
            saveScrollPosition(outState)
        }
    }

    abstract inner class BaseItemHolder(
        itemView: View,
        clickable: Boolean = true
    ) : RecyclerViewHolder<T>(this@RecyclerScreenFragment, itemView, clickable)

    /** The holder of a row of this list; clicks go to [onItemClick] and [onItemLongClick] when [clickable]. */
    abstract inner class ViewHolder(itemView: View, clickable: Boolean = true) : BaseItemHolder(itemView, clickable)

    /** The holder of an item row, stretched to the list's edges in vertical lists. */
    abstract inner class ItemViewHolder(itemView: View, clickable: Boolean = true) : BaseItemHolder(itemView, clickable) {
        init {
            with(this@RecyclerScreenFragment) { itemView.fixOutOfBoundsViewMargin() }
            // The list's own listeners, when set, take the row's click / long click instead of the holder.
            if (clickable) {
                itemListener?.let { itemView.setOnClickListener(it) }
                extraItemListener?.let { itemView.setOnLongClickListener(it) }
            }
        }
    }

    /** The holder of a header row: it shows no item, takes no clicks and is bound by [bind] with its position. */
    abstract inner class HeaderViewHolder(itemView: View) : BaseItemHolder(itemView, false) {
        override fun bind(position: Int, item: T) {}
    }

    /** The holder of a row that shows no item and takes no clicks, such as a header or an "add" row. */
    open inner class StaticViewHolder(itemView: View) : BaseItemHolder(itemView, false) {
        override fun bind(position: Int, item: T) {}
    }

    abstract inner class ItemHolder(itemView: View) : BaseItemHolder(itemView, false) {
        init {
            // Runs once per holder, when it is created, not on every bind.
            with(this@RecyclerScreenFragment) { itemView.fixOutOfBoundsViewMargin() }
        }

        override fun bind(position: Int, item: T) {}
    }

    open inner class EmptyItemHolder(itemView: View) :
        ItemHolder(itemView), ItemViewCallbacks, com.dorderio.core.base.recycler.EmptyViewHolder {
        override val textView: TextView = itemView.findViewById(R.id.tvEmpty)

        /** The empty row's text view, which the adapter fills with the list's empty message. */
        override val emptyView: TextView get() = textView

        override fun reset() = clearContent()

        /**
         * Final so subclasses cannot change the empty view's reset; its bind is likewise a fixed
         * no-op.
         */
        final override fun clearContent() {
            textView.text = null
        }

        final override fun bind(position: Int, item: T) {}
    }
}
