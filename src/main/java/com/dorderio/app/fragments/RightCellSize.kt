/*
 * Sizes a cell from the template cell size scaled to the RecyclerView, with 10 dp spacing and an
 * offset of padding-top minus height, then lays the cell out again.
 */
package com.dorderio.app.fragments

import com.dorderio.app.fragments.template.Templates

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.ContextUtils
import com.dorderio.app.utilities.scaledCellSize

class RightCellSize(
    val templates: Templates,
    val cellView: View,
    val minHeight: Int
) : (RecyclerView) -> Unit {

    override fun invoke(recyclerView: RecyclerView) {
        cellView.layoutParams.height = templates.scaledCellSize(
            templates.cellSize,
            recyclerView,
            spacing = ContextUtils.dpToPx(10),
            offset = recyclerView.paddingTop - recyclerView.height
        ).height.toInt()

        // The height is clamped from below: a scaled height of 80 with minHeight 120 becomes 120.
        if (cellView.layoutParams.height < minHeight)
            cellView.layoutParams.height = minHeight

        cellView.requestLayout()
    }
}
