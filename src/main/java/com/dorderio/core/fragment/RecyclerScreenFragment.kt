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

    // Views

    override val recyclerView: RecyclerView
        get() = view?.findViewById<FixedRecyclerView>(R.id.rv)!!

    override val swipeRefreshLayout: SwipeRefreshLayout?
        get() = view?.findViewById(R.id.srl)

    open val refreshButton: View?
        get() = view?.findViewById<Button>(R.id.bRefresh)

    open val contentView: View?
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

    override val cachedItems: List<T>?
        get() = null

    override val dataKey: String
        get() = screenName ?: javaClass.simpleName

    open fun hasCache(): Boolean = hasCacheFor(dataKey)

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

    override fun onItemClick(position: Int, v: View) {}

    override fun onItemLongClick(position: Int, v: View) {}

    open fun onItemsCleared() {}

    open fun onEmptyViewCreated(view: View) {}

    open fun onItemsLoaded() {}

    open fun onLoadingStarted() {}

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

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<T> = createItemHolder(viewType, v)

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
        applyToChildren(ScrollListenerHost::recreateScrollListeners)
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
            super<Recycler>.onResume()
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

    abstract inner class ItemHolder(itemView: View) : BaseItemHolder(itemView, false) {
        init {
            // Runs once per holder, when it is created, not on every bind.
            with(this@RecyclerScreenFragment) { itemView.fixOutOfBoundsViewMargin() }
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
