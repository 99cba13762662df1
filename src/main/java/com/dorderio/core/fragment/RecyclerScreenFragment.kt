package com.dorderio.core.fragment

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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getAccentOrCustomColor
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

    override var recyclerScrollListener: RecyclerView.OnScrollListener? = null
    override lateinit var scroller: RecyclerView.SmoothScroller
    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    override var canRefresh: Boolean = false

    override var isPaging = false

    override var isScrollUpOverridden = false

    override val mutex: Mutex = Mutex()
    override val secondaryMutex: Mutex = Mutex()

    override val items = ArrayList<T>()

    override var selectedIndex = -1

    override val inflater: LayoutInflater? get() {
        return activity?.layoutInflater
    }

    override val hostActivity: Activity? get() = fragment.activity

    override val accentColor: Int get() = getAccentOrCustomColor(hostActivity)

    override val toolbarActivity: ToolbarActivity? get() = toolbarActivityOf(fragment)

    open fun activityOrNull(): ToolbarActivity? = toolbarActivity

    override val coroutineScope: LifecycleCoroutineScope get() = lifecycleScope

    override val fragment: Fragment get() = this

    // Views

    override val recyclerView: RecyclerView
        get() = view?.findViewById<FixedRecyclerView>(R.id.rv)!!

    override val swipeRefreshLayout: SwipeRefreshLayout?
        get() = view?.findViewById(R.id.srl)

    override val refreshButton: View?
        get() = view?.findViewById<Button>(R.id.bRefresh)

    override val contentView: View?
        get() = if (hasView(this)) recyclerView else view

    override fun setMaxRecycledViews(viewType: Int, max: Int) {
        recyclerView.recycledViewPool.setMaxRecycledViews(viewType, max)
    }

    /**
     * Requests a new layout only while nothing is loading or refreshing and the list has already been laid out.
     */
    fun requestLayoutIfIdle() {
        // Skipping the request while loading, refreshing or before the first layout pass avoids
        // forcing a relayout mid-update or before sizes are known.
        if (!isLoading && !isRefreshing && recyclerView.isLaidOut) {
            recyclerView.requestLayout()
        }
    }

    // Recycler delegation

    override val initialItems: List<T>?
        get() = null

    override val hasInitialItems: Boolean
        get() = initialItems != null

    override fun loadItems(): List<T> = emptyList()

    override val cachedItems: List<T>?
        get() = null

    override val cacheKey: String
        get() = screenName ?: javaClass.simpleName

    override fun hasCache(): Boolean = hasCacheFor(cacheKey)

    override val isRecyclerEnabled: Boolean
        get() = true

    override val defaultNumColumns: Int
        get() = 1

    @Dimension
    override val sideMargin: Int
        get() = 0

    override val hasFooter: Boolean
        get() = false

    override val footerLayoutId: Int
        get() = 0

    override val hasHeader: Boolean
        get() = false

    override val headerLayoutId: Int
        get() = 0

    override val emptyViewType: Int
        get() = -4

    override fun itemWidth(viewType: Int): Int = -2

    override fun itemHeight(viewType: Int): Int = dpToPx(44).toInt()

    override fun isItemFullSpan(position: Int): Boolean = false

    override fun isStickyItem(position: Int): Boolean = false

    override val isNested: Boolean
        get() = false

    override val isHorizontal: Boolean
        get() = false

    override val reverseLayout: Boolean
        get() = false

    override val showsLoadingItem: Boolean
        get() = false

    override val animatesChanges: Boolean
        get() = true

    override fun itemLabel(position: Int): String? = null

    override val searchQuery: String
        get() = ""

    @get:StringRes
    override val emptyStringResourceId: Int
        get() = R.string.no_results

    override fun onItemClick(position: Int, v: View) {}

    override fun onItemLongClick(position: Int, v: View) {}

    override fun onItemsCleared() {}

    override fun onEmptyViewCreated(view: View) {}

    override fun onItemsLoaded() {}

    override fun onLoadingStarted() {}

    override fun isEnabled(position: Int): Boolean {
        // Throws if position is outside items, so adapter positions must be converted with
        // adapterPosition before reaching here.
        return canSelect(items[position])
    }

    override fun canSelect(item: T): Boolean = false

    override val isActive: Boolean
        get() = isResumed && super.isActive

    override fun getItemViewType(position: Int): Int = 0

    override fun createScrollListener(): ScrollListener<*> = ScrollListener(this)

    override fun createAdapter() = RecyclerItemAdapter(this)

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<T> = createItemHolder(viewType, v)

    open fun createItemHolder(viewType: Int, v: View): ItemHolder = EmptyItemHolder(v)

    override fun fixOutOfBoundsViewMarginFor(v: View) {
        fixOutOfBoundsViewMargin(v)
    }

    override fun notifyItemChanged(index: Int) {
        // Callers pass an index into items; adapterPosition shifts it to the adapter's position,
        // for example past a header.
        notifyAdapterItemChanged(adapterPosition(index))
    }

    override fun notifyItemRangeChanged(index: Int, count: Int) {
        notifyAdapterItemRangeChanged(adapterPosition(index), count)
    }

    override fun notifyItemMoved(from: Int, to: Int) {
        notifyAdapterItemMoved(adapterPosition(from), adapterPosition(to))
    }

    fun notifyItemRangeInserted(index: Int, count: Int) {
        notifyAdapterItemRangeInserted(adapterPosition(index), count)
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
    override fun remove(item: T): T = remove(items.indexOf(item))

    override fun onRefreshAction() {
        onRefresh()
    }

    override fun onRefresh() {
        // A refresh can arrive after the view is gone; without this guard refreshItems would touch
        // a destroyed recyclerView.
        if (!viewDestroyed) {
            refreshItems()
        }
    }

    // LinearLost/ToolbarActivity

    override fun getLayoutRes(): Int =
        if (refreshLayoutUsed) R.layout.fragment_list_with_refresh_button else R.layout.fragment_list

    override val refreshLayoutUsed: Boolean get() = false

    override val emptyLayoutId: Int
        get() = R.layout.item_empty

    val headerPosition: Int
        get() =
            if (isLargeTablet) {
                if (landscape)
                    5
                else
                    4
            } else if (tablet) {
                if (landscape)
                    4
                else
                    3
            } else {
                if (landscape)
                    3
                else 2
            }

    // ScreenFragment

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        super<Recycler>.onScreenCreated(savedInstanceState)

        // Called before loading so onShown runs for a screen already visible when created, not
        // only on later visibility changes.
        if (userVisible)
            onShown()

        if (shouldLoadItems()) {
            try {
                // initialItems wins when non-null; loadItems() runs only when no initial items are
                // declared at all. Failures are logged so screen creation continues, but a
                // CancellationException is rethrown so coroutine cancellation still propagates.
                addItems(
                    initialItems ?: if (hasInitialItems) null else loadItems()
                )
            } catch (e: Throwable) {
                // Rethrown rather than logged so a cancelled load unwinds instead of being treated
                // as an ordinary error.
                if (e is CancellationException) throw e
                logThrowable(3, e)
            }
        }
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
        return cacheKey
    }

    // Helpers

    override fun onScrollChanged() {
        // Replays a zero-distance scroll so listener logic such as paging checks reruns, except
        // during a load.
        if (!isLoading) {
            recyclerScrollListener?.onScrolled(recyclerView, 0, 0)
        }
        super.onScrollChanged()
    }

    override fun canScrollUp(): Boolean =
        super.canScrollUp() || isScrollUpOverridden || hasView(this) && recyclerView.canScrollVertically(-1)

    override fun recreateScrollListeners() {
        super<Recycler>.recreateScrollListeners()
        // Child screens rebuild their listeners too, so nested lists are kept in step.
        applyToChildren(ScrollListenerHost::recreateScrollListeners)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The fragment handles the change first; the list part needs a live view and is skipped
        // after onDestroyView.
        super<ScreenFragment>.onConfigurationChanged(newConfig)
        if (!viewDestroyed) {
            super<Recycler>.onConfigurationChanged(newConfig)
        }
    }

    override fun onDestroyView() {
        // Hidden is reported with true before the list and fragment tear down, while views still
        // exist.
        onHidden(true)
        super<Recycler>.onDestroyView()
        super<ScreenFragment>.onDestroyView()
    }

    override fun onPause() {
        // The list is paused before the fragment, mirroring onResume, where the fragment resumes
        // first.
        if (!viewDestroyed) {
            super<Recycler>.onPause()
        }
        super<ScreenFragment>.onPause()
    }

    override fun refresh() = super<Recycler>.refresh()

    override fun onResume() {
        super<ScreenFragment>.onResume()
        if (!viewDestroyed) {
            super<Recycler>.onResume()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ScreenFragment>.onSaveInstanceState(outState)
        if (!viewDestroyed) {
            super<Recycler>.onSaveInstanceState(outState)
        }
    }

    abstract inner class BaseItemHolder(
        itemView: View,
        clickable: Boolean = true
    ) : RecyclerViewHolder<T>(this@RecyclerScreenFragment, itemView, clickable)

    abstract inner class ItemHolder(itemView: View) : BaseItemHolder(itemView, false) {
        init {
            // Runs once per holder, when it is created, not on every bind.
            this@RecyclerScreenFragment.fixOutOfBoundsViewMargin(itemView)
        }

        override fun bind(position: Int, item: T) {}
    }

    open inner class EmptyItemHolder(itemView: View) :
        ItemHolder(itemView), ItemViewCallbacks {
        override val textView: TextView = itemView.findViewById(R.id.tvEmpty)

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
