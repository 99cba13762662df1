/*
 * Renders an SVG picture into the drawable's bounds, stretching either the whole picture or only
 * clipRect to fill them; alpha and color filter act through one offscreen layer.
 */
package com.dorderio.app.utilities

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.pixplicity.sharp.SharpPicture

/**
 * Draws a parsed SVG [picture] over its bounds; with a [clipRect] (in the picture's own pixels) only that
 * area is shown, stretched over the bounds.
 */
class ClipBoundsDrawable(private val picture: Picture) : Drawable() {

    var clipRect: RectF? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getIntrinsicWidth() = picture.width

    override fun getIntrinsicHeight() = picture.height

    override fun draw(canvas: Canvas) {
        val b = bounds
        val area = clipRect ?: RectF(0f, 0f, picture.width.toFloat(), picture.height.toFloat())
        // An empty or inverted area draws nothing, which also keeps the scale below from dividing
        // by zero.
        if (area.width() <= 0f || area.height() <= 0f) return

        // The layer's paint applies alpha and color filter to the picture as a whole.
        val count = canvas.saveLayer(RectF(b), paint)
        canvas.clipRect(b)
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        // With bounds of 200x100 and an area of 100x50, both scale factors are 2.
        canvas.scale(b.width() / area.width(), b.height() / area.height())
        // Applied last, so the area's top-left corner lands on the bounds' top-left corner.
        canvas.translate(-area.left, -area.top)
        canvas.drawPicture(picture)
        canvas.restoreToCount(count)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha() = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

fun SharpPicture.toClipBoundsDrawable() = ClipBoundsDrawable(picture)
