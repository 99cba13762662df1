/*
 * Lets a dialog act as its own Recycler: the fragment supplies the host, data, view and state
 * members the Recycler functions read, with defaults for a one-column, unpaginated list with one
 * row type. initContent shows the empty text, then sets up the list and loads it if needed. The
 * lifecycle callbacks forward configuration changes, state saving, pausing and teardown to the
 * recycler, each only while a view exists. The loading flags change only through setLoading and
 * setLoadingMore, and canLoad reads them.
 */
package com.dorderio.core.fragment

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.DataChangeListener
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.ScrollListener
import kotlinx.coroutines.sync.Mutex
import androidx.lifecycle.lifecycleScope as ownerLifecycleScope

/**
 * A [DialogScreenFragment] whose content is a [Recycler] list: the layout's list (R.id.rv), with
 * its optional refresh layout (R.id.srl) and empty message (R.id.tvEmpty). The list is set up and
 * loaded when the content is initialised.
 */
abstract class RecyclerDialogScreenFragment<T> : DialogScreenFragment(), Recycler<T> {

    // Host

    override val fragment: RecyclerDialogScreenFragment<T> get() = this

    override val toolbarActivity: ToolbarActivity? get() = activity as? ToolbarActivity

    override val hostActivity: Activity? get() = activity

    /**
     * The library property is imported under another name because this property has the same name
     * and would otherwise refer to itself.
     */
    override val lifecycleScope: LifecycleCoroutineScope get() = ownerLifecycleScope

    override val inflater: LayoutInflater get() = layoutInflater

    // Data

    override val loadMutex = Mutex()

    override val stateMutex = Mutex()

    /**
     * The one list the rows come from; allItems is this same list, and set edits it in place.
     */
    override val items = ArrayList<T>()

    override val initialItems: List<T>? get() = null

    /** The list's kept items: what [getCache] gives (as RecyclerActivity does). */
    override val cachedItems: List<T>? get() = getCache()

    override val allItems: List<T> get() = items

    override val dataKey: String get() = screenName

    @get:StringRes
    override val emptyTextRes: Int get() = R.string.no_results

    override val emptyMessage: String get() = getString(emptyTextRes)

    // Views

    override val recyclerView: RecyclerView get() = view?.findViewById<RecyclerView>(R.id.rv)!!

    override val swipeRefreshLayout: SwipeRefreshLayout? get() = view?.findViewById(R.id.srl)

    override val emptyView: View? get() = view?.findViewById(R.id.tvEmpty)

    override val emptyViewEnabled: Boolean get() = true

    /**
     * Created on first use, since it is built from this fragment.
     */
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

    private var dataChangeListener: DataChangeListener? = null

    /**
     * An empty list always reloads, however fresh its data is.
     */
    override val shouldReload: Boolean get() = isEmpty() || isCurrentDataExpired

    override val canLoad: Boolean get() = !isReloading && !isLoadingMore

    /**
     * isPaginated is false here, so this stays false unless a subclass enables pagination; it is
     * also false while a reload or a page load runs.
     */
    override val canLoadMore: Boolean get() = isPaginated && !isFinished && canLoad

    override val showsPlaceholders: Boolean get() = false

    /** A dialog has no toolbar of its own to lift. */
    override val tracksScrollElevation: Boolean get() = false

    override val isRecycleListenerEnabled: Boolean get() = true

    override val isPaginated: Boolean get() = false

    override val hasStableIds: Boolean get() = false

    override val showsDividers: Boolean get() = false

    override val staggered: Boolean get() = false

    /** The number of columns of the list. */
    open val columnCount: Int get() = 1

    override val spanCount: Int get() = columnCount

    override val headerCount: Int get() = 0

    override val footerCount: Int get() = 0

    override val hasEmptyItem: Boolean get() = false

    /**
     * The empty row counts whenever hasEmptyItem is true, even when there are items: 1 header, the
     * empty row, 5 items and 2 footers give 9. With these defaults it is items.size.
     */
    override val itemCount: Int get() = headerCount + (if (hasEmptyItem) 1 else 0) + items.size + footerCount

    override val pageSize: Int get() = 20

    override val loadMoreThreshold: Int get() = 5

    override val spacing: Int get() = 0

    // Setup

    override fun initContent(savedInstanceState: Bundle?) {
        (emptyView as? TextView)?.text = emptyMessage
        // The list is set up before loadIfNeeded runs, so any load started here finds it ready.
        setupRecycler(savedInstanceState)
        loadIfNeeded()
    }

    override fun setOnDataChangeListener(listener: DataChangeListener) {
        // With no adapter yet, the listener is neither registered nor kept.
        val adapter = adapter ?: return
        // The previous listener is unregistered first, so at most one observer from here is on the
        // adapter; onDestroyView removes the last one.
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
        object : LinearSmoothScroller(requireContext()) {
            // SNAP_TO_START brings the target row to the top of the list rather than just into
            // view.
            override fun getVerticalSnapPreference() = SNAP_TO_START
        }

    // Rows

    override fun getItemViewType(position: Int): Int = 0

    override fun getViewHolder(viewType: Int, view: View): RecyclerViewHolder<*> = createViewHolder(viewType, view)

    /**
     * An out-of-range position or a null item gives an empty string, and the adapter then sets no
     * content description.
     */
    override fun getItemDescription(position: Int): String = items.getOrNull(position)?.toString().orEmpty()

    /**
     * With columnCount 3, a full-span row takes 3 spans and any other row takes 1.
     */
    override fun getSpanSize(position: Int): Int = if (isItemFullSpan(position)) spanCount else 1

    override fun getItemSpan(position: Int): Int = getSpanSize(position)

    override fun isItemFullSpan(position: Int): Boolean = false

    override fun isSelectable(position: Int): Boolean = false

    /**
     * Only data positions qualify; -1 or items.size give false.
     */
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
        // An out-of-range position changes nothing, notifies nothing and returns null.
        if (position !in items.indices) return null
        val previous = items.set(position, item)
        // The adapter is given the adapter position, because rows before the items shift it from
        // the data position.
        notifyItemChanged(toAdapterPosition(position))
        return previous
    }

    override fun remove(position: Int): T? = addOrRemove(position, null)

    /**
     * indexOf matches by equals, so only the first equal item is removed; an item that is absent
     * gives null.
     */
    override fun remove(item: T): T? = items.indexOf(item).takeIf { it > -1 }?.let { remove(it) }

    // Loading

    /** A list that is not [isPaginated] has no next page. */
    override fun loadNext() {}

    override fun reloadPage() {
        if (!isDetached) refresh()
    }

    override fun cancelPendingUpdates() {}

    /** Drops the dialog's cache and marks the list's data as out of date. */
    override fun clearCache() {
        // DialogScreenFragment and Recycler both declare clearCache, so the fragment's version is
        // named explicitly.
        super<DialogScreenFragment>.clearCache()
        setLastUpdate(time = 0L)
    }

    /** A refresh shows the kept items ([getCache]), then fetches them again from their source ([refreshFromNetwork]). */
    override fun notifyRefreshStarted() {
        // The cached rows are shown first, so the list has content while the network fetch runs.
        refreshFromCache()
        refreshFromNetwork()
    }

    override fun onDataLoaded() {
        // Clearing the page-load flag lets canLoad, and so the next page request, go through
        // again.
        setLoadingMore(false)
        stopRefreshing()
    }

    override fun onScrollListenerReset() {}

    // Lifecycle

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // These callbacks can arrive while the fragment has no view, and recyclerView reads the
        // view with !!, which would throw.
        if (view != null) onConfigChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipped without a view, for the same reason as in onConfigurationChanged.
        if (view != null) saveScrollPosition(outState)
    }

    override fun onPause() {
        if (view != null) onRecyclerStop()
        super.onPause()
    }

    override fun onDestroyView() {
        if (view != null) {
            // The observer is removed before destroy and the field cleared, so a later view
            // registers its listener afresh.
            dataChangeListener?.let { listener -> adapter?.unregisterAdapterDataObserver(listener) }
            dataChangeListener = null
            destroy()
        }
        super.onDestroyView()
    }

    // Rows' holders

    /** The holder of a row of this list; clicks go to [onItemClick] and [onItemLongClick]. */
    abstract inner class ViewHolder(itemView: View, clickable: Boolean = true) :
        RecyclerViewHolder<T>(this@RecyclerDialogScreenFragment, itemView, clickable)

    /** The holder of an item row, stretched to the list's edges in vertical lists. */
    abstract inner class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
        init {
            // Runs once, as the holder is made, so each item row's view is adjusted before its
            // first bind.
            fixOutOfBoundsViewMarginFor(itemView)
        }
    }

    /** The holder of a row that shows no item and takes no clicks, such as an "add" row. */
    open inner class StaticViewHolder(itemView: View) : ViewHolder(itemView, false) {
        /**
         * Binding does nothing, so the row keeps the views its layout gives it.
         */
        override fun bind(position: Int, item: T) {}
    }
}
