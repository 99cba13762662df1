package com.google.android.material.textfield

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import com.google.android.material.shape.ShapeAppearanceModel

class RoundedCutoutDrawable @JvmOverloads constructor(model: ShapeAppearanceModel? = null) : CutoutDrawable(model) {

    private val cutoutPaint: Paint = Paint(1).apply {
        style = Paint.Style.FILL_AND_STROKE
        color = Color.WHITE
        // DST_OUT clears the destination wherever this paint draws, so the white colour only
        // supplies full alpha and never shows; the cleared area punches a hole through the
        // background.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    private val cutoutBounds: RectF = RectF()

    private var savedLayer = 0

    private fun postDraw(canvas: Canvas) {
        // Restore only when preDraw saved a layer; with a hardware layer, savedLayer may be stale.
        if (!useHardwareLayer(callback)) {
            canvas.restoreToCount(savedLayer)
        }
    }

    private fun preDraw(canvas: Canvas) {
        val c = callback
        // DST_OUT needs an offscreen buffer to clear into, so either the hosting view gets a
        // hardware layer or the canvas layer is saved here; on the direct canvas it would erase
        // whatever lies beneath.
        if (useHardwareLayer(c)) {
            c as View
            if (c.layerType != View.LAYER_TYPE_HARDWARE) {
                c.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
        } else {
            saveCanvasLayer(canvas)
        }
    }

    private fun saveCanvasLayer(canvas: Canvas) {
        savedLayer = canvas.saveLayer(
            0f,
            0f,
            canvas.width.toFloat(),
            canvas.height.toFloat(),
            null
        )
    }

    /**
     * A hardware layer on the hosting view is used when the callback is a View; otherwise
     * the canvas layer is saved and restored around drawing.
     */
    private fun useHardwareLayer(callback: Drawable.Callback?): Boolean {
        return callback is View
    }

    override fun draw(canvas: Canvas) {
        preDraw(canvas)
        super.draw(canvas)
        // We draw an extra rect to fill the top corners of the drawable.
        canvas.drawRect(
            cutoutBounds.left, cutoutBounds.top, cutoutBounds.right, cutoutBounds.centerY(), cutoutPaint)
        // Draw the "cutout" using a round rectangle. This way the cutout has rounded corners.
        canvas.drawRoundRect(cutoutBounds, cutoutBounds.height() / 2f, cutoutBounds.height() / 2f, cutoutPaint)
        postDraw(canvas)
    }

    override fun hasCutout(): Boolean {
        return !cutoutBounds.isEmpty
    }

    override fun setCutout(left: Float, top: Float, right: Float, bottom: Float) {
        // Increase the height of the cutout by a quarter.
        val newBottom = top + 5 * (bottom - top) / 4
        // Only a real change triggers a redraw; an empty rect means hasCutout is false.
        if (left != cutoutBounds.left
            || top != cutoutBounds.top
            || right != cutoutBounds.right
            || newBottom != cutoutBounds.bottom) {
            cutoutBounds[left, top, right] = newBottom
            invalidateSelf()
        }
    }
}
