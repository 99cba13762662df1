/*
 * Lays out a sticker's text as a StaticLayout and draws it through the sticker's matrix.
 * refresh(), run from init and again after changes, rebuilds the paint from textSettings and
 * fillColor, measures the text, builds the layout and sets the sticker's width and height. draw()
 * only paints the layout refresh() left, and setAlpha updates the paint without laying out again.
 */
package com.dorderio.app.widget.stickerView

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.dorderio.app.model.TextSettings
import kotlin.math.ceil

/**
 * A sticker showing [text] in the font and size of [textSettings]; [color] is its fill colour ("#rrggbb").
 * A width of 0 fits the text's widest line. [refresh] lays the text out again after a change.
 */
class TextSticker(
    var textSettings: TextSettings,
    var text: String,
    val textStyle: String? = null,
    color: String? = null,
    private val stickerWidth: Int = 0,
    private val stickerHeight: Int = 0
) : Sticker() {

    var fillColor: String? = color

    val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)

    private var layout: StaticLayout? = null

    init {
        refresh()
    }

    fun refresh() {
        val settings = textSettings
        textPaint.textSize = settings.fontSize
        // A null or unparsable colour string falls back to black instead of throwing.
        textPaint.color = fillColor?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.BLACK
        textPaint.alpha = (alpha * opacity).toInt()
        // Bold and italic are faked only when the typeface does not already carry that style.
        textPaint.isFakeBoldText = settings.bold && textPaint.typeface?.isBold != true
        textPaint.textSkewX = if (settings.italic && textPaint.typeface?.isItalic != true) -0.25f else 0f
        textPaint.isUnderlineText = settings.underline
        textPaint.letterSpacing = settings.letterSpacing
        if (textPaint.typeface == null) textPaint.typeface = Typeface.DEFAULT

        val shown = if (settings.uppercase) text.uppercase() else text
        // The widest line sets the width when none is given: for "ab\ncdef" it is the width of
        // "cdef". ceil and the floor of 1 keep empty text from making a zero-width layout.
        val widest = shown.split('\n').maxOf { textPaint.measureText(it) }
        val layoutWidth = if (stickerWidth > 0) stickerWidth else ceil(widest).toInt().coerceAtLeast(1)
        val alignment = when (settings.alignment) {
            TextSettings.Alignment.center, TextSettings.Alignment.justifiedCenter -> Layout.Alignment.ALIGN_CENTER
            TextSettings.Alignment.right, TextSettings.Alignment.justifiedRight -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        // A line height of 0 or below means single spacing.
        val spacing = if (settings.lineHeight > 0f) settings.lineHeight else 1f
        val newLayout = StaticLayout.Builder.obtain(shown, 0, shown.length, textPaint, layoutWidth)
            .setAlignment(alignment)
            .setLineSpacing(0f, spacing)
            .build()
        layout = newLayout
        width = layoutWidth
        // The given height is a minimum, and taller text grows the sticker.
        height = maxOf(stickerHeight, newLayout.height)
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn before a layout exists.
        val layout = layout ?: return
        canvas.save()
        canvas.concat(matrix)
        layout.draw(canvas)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        textPaint.alpha = (alpha * opacity).toInt()
    }
}
