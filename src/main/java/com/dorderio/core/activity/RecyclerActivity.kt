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
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getAccentOrCustomColor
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

/**
 * Base activity that hosts a single recycler list and supplies default answers for every Recycler
 * hook; subclasses override only what differs.
 */
abstract class RecyclerActivity<T> : ToolbarActivity(), Recycler<T> {

    override lateinit var scroller: RecyclerView.SmoothScroller
    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null
    override var loading = false
    override var hasMore = false
    override var scrollListener: RecyclerView.OnScrollListener? = null

    /** Used for saving findViewById() calls and reducing expensive searches in the view tree. */
    private val viewCache = hashMapOf<Int, View?>()
    /**
     * A view that is found gets cached for the life of the activity, so a later layout swap is not
     * seen. A null lookup is not stored and is searched again on every call.
     */
    fun getCachedView(@IdRes id: Int) = viewCache.get(id) ?: findViewById<View>(id)?.also { viewCache[id] = it }

    override val lifecycleScope: LifecycleCoroutineScope = ownerLifecycleScope
    override val dataMutex = Mutex()
    override val pageMutex = Mutex()

    override val items = ArrayList<T>()
    override var selectedPosition = -1

    override fun refreshLayout(): SwipeRefreshLayout? = getCachedView(Id.srl) as SwipeRefreshLayout?

    override fun recyclerView(): RecyclerView = getCachedView(Id.rv) as FixedRecyclerView

    override fun refreshButton(): View? = getCachedView(Id.bRefresh) as Button?

    open fun createViewHolder(view: View): BaseItemViewHolder = EmptyItemViewHolder(view)

    override fun getViewHolder(viewType: Int, v: View): RecyclerViewHolder<T> = createViewHolder(v)

    override fun createScrollListener() = ScrollListener(this)

    override fun createAdapter() = RecyclerItemAdapter(this)

    override fun activity(): Activity = this

    override fun toolbarActivity(): ToolbarActivity = this

    override fun recyclerKey(): String = javaClass.simpleName

    override fun refreshColor() = getAccentOrCustomColor(this)

    override fun showsEmptyView() = true

    override fun loadsMoreOnScroll() = false

    override fun spanCount() = 1

    override fun needsUpdate(): Boolean = isUpdateNeeded(recyclerKey())

    @Dimension
    override fun itemSpacing(): Int = 0

    override fun layoutType(): Int = -4

    override fun inflater(): LayoutInflater = layoutInflater

    override fun extraPadding() = 0

    override fun headerCount() = 0

    override fun itemHeight(viewType: Int) = ViewGroup.LayoutParams.WRAP_CONTENT

    @StringRes
    override fun emptyTextId() = StringRes2.no_results

    override fun emptyViewLayoutId() = Layout.item_empty

    override fun emptyViewSubtitle() = ""

    override fun columnTitle(column: Int): String? = null

    override fun initialItems(): List<T> = emptyList()

    override fun cachedItems(): List<T>? = null

    override fun restoredItems(): List<T>? = null

    override fun isItemHighlighted(item: T) = false

    /**
     * Position is an index into items, not an adapter position, so header offsets must already be
     * removed by the caller.
     */
    override fun isPositionHighlighted(position: Int) = isItemHighlighted(items[position])

    /**
     * Inactive activities never refresh, whatever the shared Recycler rule decides.
     */
    override fun shouldRefresh(): Boolean = active && super<Recycler>.shouldRefresh()

    override fun showRefreshButton() = false

    override fun reverseLayout() = false

    override fun hasFixedSize() = false

    override fun showsLoadingItem() = false

    override fun showsDividers(): Boolean = false

    override fun hasFooter() = false

    override fun showsLoadMore() = false

    override fun animateChanges() = true

    override fun isFullSpan(position: Int) = false

    override fun isSelectable(position: Int) = false

    override fun notifyItemChanged(position: Int) {
        // Callers pass item positions; toAdapterPosition maps them to adapter positions before
        // notifying.
        notifyAdapterItemChanged(toAdapterPosition(position))
    }

    override fun notifyItemMoved(from: Int, to: Int) {
        notifyAdapterItemMoved(toAdapterPosition(from), toAdapterPosition(to))
    }

    override fun notifyItemRangeChanged(position: Int, count: Int) {
        // Only the start is mapped; the count is kept as given.
        notifyAdapterItemRangeChanged(toAdapterPosition(position), count)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun notifyDataSetChanged() {
        super<Recycler>.notifyDataSetChanged()
    }

    override fun set(position: Int, item: T): T {
        // The list is changed before the adapter is told, so the rebind reads the new item.
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    /**
     * If the item is not in the list, indexOf gives -1 and that value is passed on unchanged.
     */
    override fun remove(item: T): T = remove(items.indexOf(item), null)

    override fun remove(position: Int): T = remove(position, null)

    override fun getFragment(): Fragment? = null

    override fun getItemViewType(position: Int) = 0

    override fun onRefresh() {
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        onRecyclerSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        onRecyclerResume()
    }

    override fun onPause() {
        // Recycler pause work runs before the platform pause, while the activity still counts as
        // resumed.
        onRecyclerPause()
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onRecyclerConfigurationChanged(newConfig)
    }

    override fun columnWidth(column: Int) = dpToPx(44).toInt()

    override fun onDestroy() {
        // Loading is cancelled before recycler teardown so no pending load writes into a destroyed
        // list.
        cancelLoading(true)
        onRecyclerDestroy()
        super.onDestroy()
    }

    @CallSuper
    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        // The recycler must be initialised from saved state before the first load, because
        // loadItems fills it.
        initRecycler(savedInstanceState)
        loadItems()
    }

    override fun onToolbarChanged() {
        super.onToolbarChanged()
        // A zero-distance scroll replays the scroll listener so toolbar-dependent state matches
        // the new toolbar without the list moving.
        scrollListener?.onScrolled(recyclerView(), 0, 0)
    }

    override fun recreateScrollListeners() {
        super<Recycler>.recreateScrollListeners()
        // Children that hold their own scroll listeners are rebuilt too, so they stay attached to
        // the recreated ones.
        forEachChild(ScrollListenersHolder::recreateScrollListeners)
    }

    override val layoutRes: Int get() {
        return if (showRefreshButton())
            Layout.activity_list_with_refresh_button
        else
            Layout.activity_list
    }

    override fun onReset(reset: Boolean) = Unit

    override fun onItemsChanged() = Unit

    override fun onScrollStopped() = Unit

    override fun onListUpdated() = Unit

    override fun setMaxRecycledViews(viewType: Int, max: Int) {
        recyclerView().recycledViewPool.setMaxRecycledViews(viewType, max)
    }

    override fun onItemClick(position: Int, v: View) = Unit
    override fun onItemLongClick(position: Int, v: View) = Unit
    override fun onEmptyViewCreated(view: View) = Unit

    override fun fixOutOfBoundsViewMarginFor(v: View) = fixOutOfBoundsViewMargin(v)

    abstract inner class RecyclerItemViewHolder(itemView: View, fixOutOfBoundsViewMargin: Boolean = true) : RecyclerViewHolder<T>(this@RecyclerActivity, itemView, fixOutOfBoundsViewMargin)

    /**
     * Passes false to the parent and applies the margin fix directly against the activity instead.
     */
    abstract inner class BaseItemViewHolder(itemView: View) : RecyclerItemViewHolder(itemView, false) {
        init {
            this@RecyclerActivity.fixOutOfBoundsViewMargin(itemView)
        }

        override fun bind(position: Int, item: T) = Unit

    }

    open inner class EmptyItemViewHolder(itemView: View): BaseItemViewHolder(itemView), EmptyViewHolder {
        override val emptyView: TextView = itemView.findViewById(Id.tvEmpty)

        override fun reset() {
            emptyView.text = null
        }

        override fun bind(position: Int, item: T) = Unit
    }

    /**
     * Falls back to the list itself when the layout has no coordinator.
     */
    override fun containerView(): View? = coordinatorLayout ?: recyclerView()
}
