// Stands in for LoopingLayoutManager (com.bekawestberg.loopinglayout.library.LoopingLayoutManager): a
// RecyclerView layout manager that lays items out in a row (or column) without end: after the last item
// the first comes again, in both scroll directions.
package com.bekawestberg.loopinglayout.library

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LoopingLayoutManager(context: Context, private val orientation: Int) : RecyclerView.LayoutManager() {

    private val horizontal get() = orientation == RecyclerView.HORIZONTAL

    /** The adapter position of the first laid-out child and where its leading edge sits. */
    private var anchorPosition = 0
    private var anchorOffset = 0

    /** A position asked for by scrollToPosition, laid out first at the next layout. */
    private var pendingPosition = RecyclerView.NO_POSITION

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
        if (horizontal) RecyclerView.LayoutParams.WRAP_CONTENT else RecyclerView.LayoutParams.MATCH_PARENT,
        if (horizontal) RecyclerView.LayoutParams.MATCH_PARENT else RecyclerView.LayoutParams.WRAP_CONTENT
    )

    override fun canScrollHorizontally() = horizontal

    override fun canScrollVertically() = !horizontal

    override fun isAutoMeasureEnabled() = true

    private val space get() = if (horizontal) width - paddingRight else height - paddingBottom
    private val start get() = if (horizontal) paddingLeft else paddingTop

    private fun wrap(position: Int) = ((position % itemCount) + itemCount) % itemCount

    private fun View.size() = if (horizontal) getDecoratedMeasuredWidth(this) else getDecoratedMeasuredHeight(this)
    private fun View.lead() = if (horizontal) getDecoratedLeft(this) else getDecoratedTop(this)
    private fun View.trail() = if (horizontal) getDecoratedRight(this) else getDecoratedBottom(this)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            return
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            anchorPosition = wrap(pendingPosition)
            anchorOffset = start
            pendingPosition = RecyclerView.NO_POSITION
        } else if (childCount > 0) {
            anchorPosition = getPosition(getChildAt(0)!!)
            anchorOffset = getChildAt(0)!!.lead()
        } else {
            anchorPosition = wrap(anchorPosition)
            anchorOffset = start
        }
        detachAndScrapAttachedViews(recycler)
        var edge = anchorOffset
        var position = anchorPosition
        while (edge < space) {
            edge += addAt(recycler, wrap(position), edge, atEnd = true)
            position++
            if (position - anchorPosition > itemCount * 2 && edge <= anchorOffset) break
        }
    }

    /** Adds the item's view with its leading edge (atEnd) or trailing edge at [edge]; returns its size. */
    private fun addAt(recycler: RecyclerView.Recycler, position: Int, edge: Int, atEnd: Boolean): Int {
        val view = recycler.getViewForPosition(position)
        if (atEnd) addView(view) else addView(view, 0)
        measureChildWithMargins(view, 0, 0)
        val size = view.size()
        val lead = if (atEnd) edge else edge - size
        if (horizontal) {
            val top = paddingTop
            layoutDecoratedWithMargins(view, lead, top, lead + size, top + getDecoratedMeasuredHeight(view))
        } else {
            val left = paddingLeft
            layoutDecoratedWithMargins(view, left, lead, left + getDecoratedMeasuredWidth(view), lead + size)
        }
        return size
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
        scrollBy(dx, recycler)

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) =
        scrollBy(dy, recycler)

    /** Moves the children by [delta], filling the gap that opens with the next items round the loop. */
    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        if (childCount == 0 || delta == 0) return 0
        if (delta > 0) {
            // Fill at the end until the last child covers the scrolled-to area.
            var last = getChildAt(childCount - 1)!!
            while (last.trail() - delta < space) {
                if (addAt(recycler, wrap(getPosition(last) + 1), last.trail(), atEnd = true) <= 0) break
                last = getChildAt(childCount - 1)!!
            }
        } else {
            var first = getChildAt(0)!!
            while (first.lead() - delta > start) {
                if (addAt(recycler, wrap(getPosition(first) - 1), first.lead(), atEnd = false) <= 0) break
                first = getChildAt(0)!!
            }
        }
        if (horizontal) offsetChildrenHorizontal(-delta) else offsetChildrenVertical(-delta)

        // Recycle the children that left the visible area.
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)!!
            if (child.trail() < start || child.lead() > space) removeAndRecycleView(child, recycler)
        }
        if (childCount > 0) {
            anchorPosition = getPosition(getChildAt(0)!!)
            anchorOffset = getChildAt(0)!!.lead()
        }
        return delta
    }

    override fun scrollToPosition(position: Int) {
        if (itemCount == 0) return
        pendingPosition = position
        requestLayout()
    }
}
