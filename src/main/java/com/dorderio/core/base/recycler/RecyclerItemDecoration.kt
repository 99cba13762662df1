/*
 * Gives each on-screen data row of a list an even gap and, when the recycler asks for them, a
 * divider below it. Both getItemOffsets and onDraw map a child view to its data position through
 * the weakly held recycler, so headers, footers and the empty row get no space or divider. The
 * divider is read from the theme once and then cached. Offsets reserve the divider's height under
 * each row, and onDraw paints it in that strip.
 */
package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * The decoration of every [Recycler]: half its [Recycler.spacing] around each item (so items are
 * one spacing apart), and when it [Recycler.showsDividers], the theme's list divider under each
 * item.
 */
class RecyclerItemDecoration(recycler: Recycler<*>) : RecyclerView.ItemDecoration() {

    /**
     * Held weakly, so this decoration does not keep the recycler alive; once it is gone, every
     * callback does nothing.
     */
    private val recyclerRef = WeakReference(recycler)

    private var divider: Drawable? = null

    private fun dataPositionOf(view: View, parent: RecyclerView): Int? {
        val recycler = recyclerRef.get() ?: return null
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION) return null
        // Views with no adapter position, and rows whose data position falls outside items, give
        // null.
        return recycler.toDataPosition(adapterPosition).takeIf { it in recycler.items.indices }
    }

    /**
     * The theme is read only while nothing is cached; a theme with no list divider leaves null,
     * and it is read again on the next call.
     */
    private fun dividerOf(parent: RecyclerView): Drawable? = divider ?: parent.context
        .obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        .let { attrs ->
            try {
                attrs.getDrawable(0)
            } finally {
                attrs.recycle()
            }
        }
        .also { divider = it }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.setEmpty()
        val recycler = recyclerRef.get() ?: return
        dataPositionOf(view, parent) ?: return

        // With spacing 16, each side gets 8, so neighbours are 16 apart; an odd 15 gives 7 each
        // side, 14 apart.
        val half = recycler.spacing / 2
        outRect.set(half, half, half, half)

        if (recycler.showsDividers)
            // At least 1 px, the same height onDraw uses, so a divider with no intrinsic height
            // still gets its strip.
            outRect.bottom += dividerOf(parent)?.intrinsicHeight?.coerceAtLeast(1) ?: 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recyclerRef.get() ?: return
        if (!recycler.showsDividers) return
        val divider = dividerOf(parent) ?: return
        val height = divider.intrinsicHeight.coerceAtLeast(1)

        for (child in parent.children) {
            dataPositionOf(child, parent) ?: continue
            // Adding translationY keeps the divider under a row while the row is animated.
            val top = child.bottom + recycler.spacing / 2 + child.translationY.toInt()
            divider.setBounds(child.left, top, child.right, top + height)
            divider.draw(c)
        }
    }
}
