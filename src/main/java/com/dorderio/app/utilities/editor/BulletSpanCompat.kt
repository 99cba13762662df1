package com.dorderio.app.utilities.editor

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

/**
 * A bullet point before a paragraph with a set bullet size, for systems below API 28 (whose
 * android.text.style.BulletSpan has no radius): a filled circle of [bulletRadius] pixels in
 * [color], [gapWidth] pixels before the text.
 */
class BulletSpanCompat(
    private val gapWidth: Int,
    private val color: Int,
    private val bulletRadius: Int
) : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int = 2 * bulletRadius + gapWidth

    override fun drawLeadingMargin(
        canvas: Canvas, paint: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?
    ) {
        // The bullet goes on the paragraph's first line only.
        if (text !is Spanned || text.getSpanStart(this) != start) return

        val oldStyle = paint.style
        val oldColor = paint.color
        paint.style = Paint.Style.FILL
        paint.color = color

        val centerY = (top + bottom) / 2f
        val centerX = x + dir * bulletRadius.toFloat()
        canvas.drawCircle(centerX, centerY, bulletRadius.toFloat(), paint)

        paint.style = oldStyle
        paint.color = oldColor
    }
}
