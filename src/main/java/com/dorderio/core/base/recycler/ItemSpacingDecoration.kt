package com.dorderio.core.base.recycler

import android.graphics.Rect
import android.view.View
import androidx.annotation.Px
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [spacing] px between the data items of [recycler] along the list's direction (none before
 * the first item or after the last; headers and footers get none).
 */
class ItemSpacingDecoration(
    private val recycler: Recycler<*>,
    @Px private val spacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.setEmpty()

        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION) return

        val position = recycler.toDataPosition(adapterPosition)
        if (position <= 0 || position >= recycler.items.size) return

        val layoutManager = parent.layoutManager as? LinearLayoutManager
        val horizontal = layoutManager?.orientation == RecyclerView.HORIZONTAL
        val reversed = layoutManager?.reverseLayout == true

        if (horizontal) {
            // The gap goes on the side facing the previous item, which is the right side in
            // right-to-left or reversed layouts.
            val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            if (rtl != reversed) outRect.right = spacing else outRect.left = spacing
        } else {
            if (reversed) outRect.bottom = spacing else outRect.top = spacing
        }
    }
}
