/*
 * getItemOffsets reserves wLine px below each row that hasDivider accepts, and onDraw paints the
 * divider into that gap, so both must agree on the rows. With no divider drawable, neither
 * reserves space nor draws.
 */
package com.dorderio.core.base.recycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.Px
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider ([android.R.attr.listDivider]) [wLine] px tall under every row but
 * the last, inset by [pb] px at the start edge.
 */
class DividerDecoration(
    context: Context,
    @Px private val pb: Float = 0f,
    @Px private val wLine: Int = 1
) : RecyclerView.ItemDecoration() {

    private val divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let { attrs ->
        try {
            attrs.getDrawable(0)
        } finally {
            attrs.recycle()
        }
    }

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // With 5 items, positions 0 to 3 get a divider and 4 does not. A view with no adapter
        // position gets none.
        return position != RecyclerView.NO_POSITION && position < count - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (divider != null && hasDivider(view, parent)) wLine else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The inset comes off the start edge. For width 1080, no padding and pb 72, LTR spans 72
        // to 1080 and RTL spans 0 to 1008.
        val left = parent.paddingLeft + if (rtl) 0 else pb.toInt()
        val right = parent.width - parent.paddingRight - if (rtl) pb.toInt() else 0

        for (child in parent.children) {
            if (!hasDivider(child, parent)) continue
            // Adding the bottom margin and translationY keeps the divider with its row while the
            // row animates.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + child.translationY.toInt()
            divider.setBounds(left, top, right, top + wLine)
            divider.draw(c)
        }
    }
}
