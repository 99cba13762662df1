/*
 * Puts a fixed px margin on each side of every data row and none elsewhere. The view's adapter
 * position is turned into a data position, and only positions inside items get the margins.
 */
package com.dorderio.core.base.recycler

import android.graphics.Rect
import android.view.View
import androidx.annotation.Px
import androidx.recyclerview.widget.RecyclerView

/** Adds the given space (px) around every data item of [recycler]; headers and footers get none. */
class RecyclerSpacingDecoration(
    private val recycler: Recycler<*>,
    @Px private val left: Int = 0,
    @Px private val top: Int = 0,
    @Px private val right: Int = 0,
    @Px private val bottom: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapterPosition = parent.getChildAdapterPosition(view)
        // A view with no adapter position (for example, one being removed) maps to -1, which is
        // never in items.indices, so it gets no margins.
        val position = if (adapterPosition == RecyclerView.NO_POSITION) -1 else recycler.toDataPosition(adapterPosition)

        if (position in recycler.items.indices)
            outRect.set(left, top, right, bottom)
        else
            outRect.setEmpty()
    }
}
