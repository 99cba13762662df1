package com.dorderio.app.activity.main

import android.view.View
import android.widget.TextView
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.presentations.R

/**
 * The "printable formats" row of the format list (layout item_printable_formats): the entry's
 * name; a tap goes to the list's onItemClick like any other row.
 */
class PrintableFormatsViewHolder(recycler: Recycler<FormatCategory>, v: View) : RecyclerViewHolder<FormatCategory>(recycler, v) {
    private val nameView: TextView = v.findViewById(R.id.tvName)

    override fun bind(position: Int, item: FormatCategory) {
        myFormats.cell.set(itemView, item.id)
        nameView.text = item.name
    }
}
