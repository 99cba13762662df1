package com.dorderio.core.base.recycler

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter of a [Recycler]: its rows are the recycler's headers, the optional empty row, its
 * items and its footers (see [Recycler.toAdapterPosition]). The recycler inflates each row's
 * layout, makes its holder and binds its item; holders that host a nested recycler register it
 * with the screen or activity while they are attached.
 */
class RecyclerItemAdapter<T>(val recycler: Recycler<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /** The view type of the empty row. */
        const val EMPTY_VIEW_TYPE = -4
    }

    @Suppress("UNCHECKED_CAST")
    private val attachNested = AttachNestedRecycler(this as RecyclerItemAdapter<Any>)

    @Suppress("UNCHECKED_CAST")
    private val detachNested = DetachNestedRecycler(this as RecyclerItemAdapter<Any>)

    init {
        setHasStableIds(recycler.hasStableIds)
    }

    private fun isEmptyRow(position: Int) = recycler.hasEmptyItem && position == recycler.headerCount

    override fun getItemCount(): Int = recycler.itemCount

    /** Footer rows, after the items, are of type [Recycler.FOOTER_VIEW], the pagination row the lists' layouts expect. */
    override fun getItemViewType(position: Int): Int = when {
        isEmptyRow(position) -> EMPTY_VIEW_TYPE
        recycler.toDataPosition(position) >= recycler.items.size -> Recycler.FOOTER_VIEW
        else -> recycler.getItemViewType(recycler.toDataPosition(position))
    }

    /** Items are told apart by their hash; other rows by their view type and position. */
    override fun getItemId(position: Int): Long {
        val dataPosition = recycler.toDataPosition(position)
        val item = recycler.items.getOrNull(dataPosition)
        return if (!isEmptyRow(position) && dataPosition >= 0 && item != null)
            item.hashCode().toLong() and 0xffffffffL
        else
            -1L - position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = recycler.inflater.inflate(recycler.getItemLayoutId(viewType), parent, false)
        recycler.setupItemView(view)
        return recycler.getViewHolder(viewType, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isEmptyRow(position)) {
            (holder as? EmptyViewHolder)?.let {
                it.emptyView.text = recycler.emptyMessage
                it.showEmptyState()
            }
            return
        }

        val dataPosition = recycler.toDataPosition(position)
        if (dataPosition !in recycler.items.indices) {
            (holder as? RecyclerViewHolder<*>)?.bind(dataPosition)
            return
        }

        val item = recycler.items[dataPosition]
        @Suppress("UNCHECKED_CAST")
        (holder as? RecyclerViewHolder<T>)?.let {
            it.onBindItem(dataPosition, item)
            it.bind(dataPosition, item)
        }
        holder.itemView.contentDescription = recycler.getItemDescription(dataPosition).takeIf { it.isNotEmpty() }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        (holder as? RecyclerViewHolder<*>)?.let { viewHolder ->
            viewHolder.onAttached()
            viewHolder.item?.let(attachNested)
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        (holder as? RecyclerViewHolder<*>)?.let { viewHolder ->
            viewHolder.onDetached()
            viewHolder.item?.let(detachNested)
        }
    }
}
