/*
 * Picasso transformations that each draw a loaded image onto a new ARGB_8888 bitmap: one clips it
 * to rounded corners, the other strokes a translucent border inside its edge. Both recycle the
 * source they replace, and each key holds its parameter so Picasso's cache keeps results apart.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation
import kotlin.math.roundToInt

/** Rounds the image's corners with a radius of [radius] pixels. */
class RoundedTransformation(private val radius: Int) : Transformation {
    /**
     * A fractional radius is rounded to whole pixels, e.g. 7.5f becomes 8.
     */
    constructor(radius: Float) : this(radius.roundToInt())

    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The shader paints the source's own pixels into the rounded shape, which matches the
            // bitmap's bounds.
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(result).drawRoundRect(
            RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()),
            radius.toFloat(), radius.toFloat(), paint
        )
        // Recycling comes only after drawing, because the shader reads from the source.
        source.recycle()
        return result
    }

    override fun key(): String = "rounded($radius)"
}

/** Draws a thin-line border [width] pixels wide just inside the image's edge. */
class BorderTransformation(private val width: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        // A stroke is centred on its path, so a half-width inset keeps it inside: width 4 covers
        // pixels 0 to 4 from each edge.
        val half = width / 2f
        Canvas(result).drawRect(
            RectF(half, half, result.width - half, result.height - half),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = width.toFloat()
                // A divider-like translucent black: visible on light images, soft on dark ones.
                color = 0x1F000000
            }
        )
        if (result !== source) source.recycle()
        return result
    }

    override fun key(): String = "border($width)"
}
