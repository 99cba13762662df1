package com.dorderio.core.util

import android.graphics.Rect
import android.view.View
import androidx.annotation.Px
import androidx.recyclerview.widget.FixedRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.RequestCreator
import com.dorderio.core.base.recycler.Recycler

/** [spacing] px between neighbouring items along the list's direction (none before the first item). */
private class GapDecoration(@Px private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.setEmpty()
        if (parent.getChildAdapterPosition(view) <= 0) return

        val horizontal = (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
        if (horizontal) outRect.left = spacing else outRect.top = spacing
    }
}

/** Puts [spacing] px between the items of [recyclerView]. */
fun setItemSpacing(@Px spacing: Int, recyclerView: RecyclerView?) {
    recyclerView?.addItemDecoration(GapDecoration(spacing))
}

fun setSpacing(@Px spacing: Int, recyclerView: RecyclerView?) = setItemSpacing(spacing, recyclerView)

/**
 * Puts [spacing] px around the items of [recyclerView] (its padding on every side); the items
 * scroll through that padding instead of being clipped at it.
 */
fun setFixedSpacing(@Px spacing: Int, recyclerView: FixedRecyclerView) {
    recyclerView.setPadding(spacing, spacing, spacing, spacing)
    recyclerView.clipToPadding = false
}

fun setSpacing(recyclerView: RecyclerView?, spacing: Float) = setItemSpacing(kotlin.math.round(spacing).toInt(), recyclerView)

/** Fits the image to a cell of [recycler], less [padding] on each side (see resizeForRecyclerWithDefaults). */
fun RequestCreator.applyTo(recycler: Recycler<*>, padding: Int = 0): RequestCreator {
    resizeForRecyclerWithDefaults(recycler, padding)
    return this
}
