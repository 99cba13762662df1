/*
 * Callback that takes a RecyclerView, sets a cell view's height from the template cell size scaled
 * to that recycler, and then requests a new layout.
 */
package com.dorderio.app.fragments.template

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.scaledCellSize
import com.dorderio.core.base.dpToPx

@Suppress("FunctionMaxLength") internal class RightCellSizeOnLaidOut(
    private val cellView: View, private val templates: Templates, private val format: LayoutFormat?,
    private val knownSize: Size?, private val minHeight: Int
) : (RecyclerView) -> Unit {
    override fun invoke(recycler: RecyclerView) {
        // Spacing is 10dp converted to pixels, and the offset is the recycler's top padding minus
        // its height.
        cellView.layoutParams.height = templates.scaledCellSize(
            templates.calculateCellSize(format, knownSize), recycler,
            spacing = dpToPx(10).toInt(), offset = recycler.paddingTop - recycler.height
        ).height.toInt()
        // The height never falls below minHeight, so a scaled 80 px with minHeight 120 becomes
        // 120.
        if (cellView.layoutParams.height < minHeight)
            cellView.layoutParams.height = minHeight
        cellView.requestLayout()
    }
}
