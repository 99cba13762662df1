package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.Paint
import androidx.annotation.ColorInt
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

/**
 * Fills the background of the rows of [recycler] that match its current search in [color]. The
 * recycler tells which rows match by being a [Matcher]; any other recycler gets no highlight.
 */
class HighlightItemDecoration(
    private val recycler: Recycler<*>,
    @ColorInt color: Int
) : RecyclerView.ItemDecoration() {

    /** Decides which data positions are highlighted. */
    interface Matcher {
        fun matchesItem(position: Int): Boolean
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val matcher = recycler as? Matcher ?: return

        for (child in parent.children) {
            val adapterPosition = parent.getChildAdapterPosition(child)
            if (adapterPosition == RecyclerView.NO_POSITION) continue

            val position = recycler.toDataPosition(adapterPosition)
            if (position !in recycler.items.indices || !matcher.matchesItem(position)) continue

            c.drawRect(
                child.left + child.translationX,
                child.top + child.translationY,
                child.right + child.translationX,
                child.bottom + child.translationY,
                paint
            )
        }
    }
}
