package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.Dorderio
import com.dorderio.app.network.Repository
import com.dorderio.core.base.recycler.Recycler.Companion.FOOTER_VIEW
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.presentations.R

/**
 * A [RecyclerScreenFragment] whose list starts with [sectionCount] fixed rows (headers, an upgrade row ...) that show
 * no item, followed by the items and, while a next page loads, a progress row (view type [FOOTER_VIEW]).
 * Rows that show no item are bound by their position (RecyclerViewHolder.bind(position)).
 * Items come from [fetchItems]: from what is already held ([visibleItems]) unless the list is stale
 * ([isUpgradeRequired]), otherwise from the network ([refreshFromNetwork]).
 */
abstract class ItemListFragment<T> : RecyclerScreenFragment<T>() {

    companion object {
        /** View type of the item rows. */
        const val ITEM_VIEW = 0
    }

    /** The app's repository, which the list's network loads go through. */
    val repository: Repository get() = Dorderio.repository

    /** Columns of the grid; one gives a plain list. */
    open val columnCount: Int get() = 1

    override val spanCount: Int get() = columnCount

    /** Rows in front of the items. */
    open val sectionCount: Int get() = 0

    override val headerCount: Int get() = sectionCount

    /** The items the list shows when nothing narrows them down. */
    open val visibleItems: List<T> get() = items

    /** Set while the next page of a paginated list loads; the progress row shows meanwhile. */
    var isLoadingNextPage = false

    override val footerCount: Int get() = if (isPaginated && isLoadingNextPage) 1 else 0

    /** Whether the held items are out of date and must be loaded from the network again. */
    open fun isUpgradeRequired(): Boolean = isDataExpired(getCacheKey())

    /** Whether the list shows only part of [visibleItems]. */
    open fun isFiltered(): Boolean = items.size < visibleItems.size

    /** Loads the items: again from the network with [refresh] or when they are stale, else from [visibleItems]. */
    override fun fetchItems(refresh: Boolean) {
        if (refresh || isUpgradeRequired())
            refreshFromNetwork()
        else {
            setItems(visibleItems)
            notifyDataChanged()
        }
    }

    /** Loads the items from the network and shows them. */
    abstract override fun refreshFromNetwork()

    /** Loads the items from the network again. */
    fun reload() {
        fetchItems(true)
    }

    /** Ends the refresh indicator and shows the current items. */
    fun notifyDataChanged() {
        isLoadingNextPage = false
        stopRefreshing()
        notifyDataSetChanged()
    }

    /** The key the items are stored under. */
    open fun getCacheKey(): String = screenName ?: javaClass.simpleName

    override val dataKey: String get() = getCacheKey()

    /**
     * View type of the row at [i] of the fixed rows in front of the items.
     */
    open fun getItemType(i: Int): Int = ITEM_VIEW

    override fun getItemViewType(position: Int): Int {
        // position counts from the first item, so the fixed rows in front have negative positions.
        val row = position + sectionCount
        return when {
            row < sectionCount -> getItemType(row)
            position >= items.size -> FOOTER_VIEW
            else -> ITEM_VIEW
        }
    }

    /** Layout of the rows of [viewType]; the progress row's is given here. */
    open fun getLayoutId(viewType: Int): Int = when (viewType) {
        FOOTER_VIEW -> R.layout.progress_pagination
        else -> throw IllegalStateException("getLayoutId must give the layout of view type $viewType")
    }

    override fun getItemLayoutId(viewType: Int): Int = getLayoutId(viewType)

    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<T> = when (viewType) {
        FOOTER_VIEW -> StaticViewHolder(v)
        else -> super.createViewHolder(viewType, v)
    }

    /** Called by an item row's options button. */
    open fun onItemOptionsClick(i: Int, v: View) {
        onItemClick(i, v)
    }
}
