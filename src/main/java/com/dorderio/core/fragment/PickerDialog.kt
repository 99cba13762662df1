/*
 * Shows a fixed set of options in a bottom sheet. initContent takes the items once into itemList,
 * fills or hides the header, and then gives the list a private adapter that reads itemList
 * directly. Each row inflates item_option, shows the item's icon and title from a resource or a
 * plain value, and reports a tap by the row's current position.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity

/**
 * A bottom sheet that lists [getItems] (icon and title each) under [subtitle] and hands a tap to
 * [onItemClick]. [title] names the picker in logs.
 */
abstract class PickerDialog<T : RecyclerItem> : DialogScreenFragment() {

    abstract override val title: CharSequence

    /** The header shown above the items; none when null. */
    open val subtitle: CharSequence? get() = null

    override val screenName: String get() = title.toString()

    override val dialogType get() = Type.SHEET

    override val layoutRes: Int get() = R.layout.dialog_options

    /** The items shown, as [getItems] gave them when the content was set up. */
    var itemList: List<T> = emptyList()
        private set

    abstract fun getItems(): List<T>

    abstract fun onItemClick(v: View, position: Int)

    val lifecycleActivity: ToolbarActivity? get() = activity as? ToolbarActivity

    override fun initContent(savedInstanceState: Bundle?) {
        val root = contentView ?: view ?: return
        // Read before the adapter is made, because the adapter counts and binds this list; later
        // results of getItems are not shown until the content is set up again.
        itemList = getItems()

        root.findViewById<TextView>(R.id.tvTitle)?.let { header ->
            val text = subtitle
            // With no subtitle, the header view is hidden rather than left blank.
            if (text != null) header.text = text else header.visibility = View.GONE
        }

        root.findViewById<RecyclerView>(R.id.rv)?.let { rv ->
            rv.layoutManager = LinearLayoutManager(rv.context)
            rv.adapter = ItemAdapter()
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = itemList.size

        /**
         * All rows share one view type, so a plain holder is enough; the row's views are looked up
         * again on each bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = itemList[position]
            val v = holder.itemView

            v.findViewById<ImageView>(R.id.ivIcon)?.let { icon ->
                item.drawableRes?.let { icon.setImageResource(it) } ?: icon.setImageDrawable(item.icon)
            }
            v.findViewById<TextView>(R.id.tvTitle)?.let { text ->
                item.titleRes?.let { text.setText(it) } ?: run { text.text = item.title }
            }
            v.contentDescription = item.contentDescription

            v.setOnClickListener {
                // Read when the click happens rather than at bind, so a row that has moved reports
                // its current index; NO_POSITION (a row being removed) is ignored.
                val index = holder.bindingAdapterPosition
                if (index != RecyclerView.NO_POSITION) onItemClick(it, index)
            }
        }
    }
}
