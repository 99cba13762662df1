// Stands in for Sharp's drawable (com.pixplicity.sharp.SharpDrawable): draws an SVG picture scaled to
// its bounds.
package com.pixplicity.sharp

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View

class SharpDrawable(val picture: Picture) : Drawable() {

    private var alphaValue = 255
    private var colorFilterValue: ColorFilter? = null

    override fun getIntrinsicWidth() = picture.width

    override fun getIntrinsicHeight() = picture.height

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty || picture.width <= 0 || picture.height <= 0) return
        val count = if (alphaValue < 255 || colorFilterValue != null)
            canvas.saveLayer(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(),
                Paint().apply { alpha = alphaValue; colorFilter = colorFilterValue })
        else
            canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.scale(b.width().toFloat() / picture.width, b.height().toFloat() / picture.height)
        canvas.drawPicture(picture)
        canvas.restoreToCount(count)
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        colorFilterValue = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        /** Gives [view] a software layer: pictures are drawn reliably only in software. */
        @JvmStatic
        fun prepareView(view: View) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }
}
