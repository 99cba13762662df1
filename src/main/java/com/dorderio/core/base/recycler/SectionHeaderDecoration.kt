package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.textSecondary
import kotlin.math.max

/**
 * Draws a section title above every data item of [recycler] that starts a new section. The
 * recycler tells where sections start and what they are called by being a [Sections]; any other
 * recycler gets no headers.
 *
 * @param textColor The title colour, 0 for the theme's secondary text colour
 * @param textSize The title size in sp
 * @param padding The space around the title in px
 */
class SectionHeaderDecoration(
    private val recycler: Recycler<*>,
    @ColorInt textColor: Int,
    textSize: Float,
    @Px private val padding: Float
) : RecyclerView.ItemDecoration() {

    interface Sections {
        /** Whether the item at the data [position] is the first of a section. */
        fun isNewSection(position: Int): Boolean

        fun getSectionTitle(position: Int): String?

        /** The least height of the item at the data [position], in px. */
        fun getMinItemHeight(position: Int): Int = 0
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val context = recycler.recyclerView.context
        color = if (textColor != 0) textColor else textSecondary(context)
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.resources.displayMetrics)
        isFakeBoldText = true
    }

    private val headerHeight: Int
        get() = (paint.fontMetrics.let { it.descent - it.ascent } + 2 * padding).toInt()

    /** The data position of [view] when it starts a section, else null. */
    private fun sectionStart(view: View, parent: RecyclerView): Int? {
        val sections = recycler as? Sections ?: return null
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION) return null

        val position = recycler.toDataPosition(adapterPosition)
        return position.takeIf { it in recycler.items.indices && sections.isNewSection(it) }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.setEmpty()
        val sections = recycler as? Sections ?: return
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION) return

        val position = recycler.toDataPosition(adapterPosition)
        if (position !in recycler.items.indices) return

        view.minimumHeight = max(view.minimumHeight, sections.getMinItemHeight(position))

        if (sections.isNewSection(position))
            outRect.top = headerHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val sections = recycler as? Sections ?: return
        val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
        paint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT

        for (child in parent.children) {
            val position = sectionStart(child, parent) ?: continue
            val title = sections.getSectionTitle(position) ?: continue

            val x = if (rtl) child.right - padding else child.left + padding
            // The baseline sits one padding above the item, below the title's descent.
            val y = child.top + child.translationY - padding - paint.fontMetrics.descent
            c.drawText(title, x, y, paint)
        }
    }
}
