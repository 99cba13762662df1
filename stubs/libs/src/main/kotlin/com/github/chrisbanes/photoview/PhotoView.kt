// Stands in for PhotoView (com.github.chrisbanes.photoview.PhotoView): an ImageView the user can zoom
// (pinch, double tap through the scale levels) and pan while zoomed; a single tap is a click.
package com.github.chrisbanes.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private var minimumScale = 1f
    private var mediumScale = 1.75f
    private var maximumScale = 3f

    /** The user's zoom and pan on top of the fit-centre placement. */
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    private val baseMatrix = Matrix()

    private val scale: Float
        get() = FloatArray(9).also { zoomMatrix.getValues(it) }[Matrix.MSCALE_X]

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent) = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val target = when {
                scale < mediumScale -> mediumScale
                scale < maximumScale -> maximumScale
                else -> minimumScale
            }
            // The zoom jumps straight to the target here, while the real PhotoView animates a
            // double-tap zoom.
            zoomBy(target / scale, e.x, e.y)
            return true
        }

        // No fling follows the pan here, unlike the real PhotoView.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }
    })

    private val scaling = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val wanted = (scale * detector.scaleFactor).coerceIn(minimumScale, maximumScale)
            zoomBy(wanted / scale, detector.focusX, detector.focusY)
            return true
        }
    })

    init {
        super.setScaleType(ScaleType.MATRIX)
    }

    /** The zoom levels a double tap steps through (the smallest is the unzoomed view). */
    fun setScaleLevels(minimumScale: Float, mediumScale: Float, maximumScale: Float) {
        this.minimumScale = minimumScale
        this.mediumScale = mediumScale
        this.maximumScale = maximumScale
        // Unlike the real PhotoView, which checks that the three levels rise (throwing
        // IllegalArgumentException if not) and then only stores them, this stub checks nothing and
        // also resets the zoom.
        zoomMatrix.reset()
        zoomMatrix.setScale(minimumScale, minimumScale, width / 2f, height / 2f)
        applyMatrix()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaling.onTouchEvent(event)
        if (!scaling.isInProgress) gestures.onTouchEvent(event)
        return true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        zoomMatrix.reset()
        applyMatrix()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        if (changed) applyMatrix()
        return changed
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        zoomMatrix.postScale(factor, factor, focusX, focusY)
        applyMatrix()
    }

    /** Places the image fit-centre, applies the zoom and keeps the image from leaving the view. */
    private fun applyMatrix() {
        val d = drawable ?: return
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return

        // The base placement here is always fit-centre, whatever scale type is set, while the real
        // PhotoView places the image by its scale type.
        baseMatrix.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, viewWidth, viewHeight),
            Matrix.ScaleToFit.CENTER
        )
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)

        val bounds = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        drawMatrix.mapRect(bounds)
        val dx = when {
            bounds.width() <= viewWidth -> (viewWidth - bounds.width()) / 2 - bounds.left
            bounds.left > 0 -> -bounds.left
            bounds.right < viewWidth -> viewWidth - bounds.right
            else -> 0f
        }
        val dy = when {
            bounds.height() <= viewHeight -> (viewHeight - bounds.height()) / 2 - bounds.top
            bounds.top > 0 -> -bounds.top
            bounds.bottom < viewHeight -> viewHeight - bounds.bottom
            else -> 0f
        }
        zoomMatrix.postTranslate(dx, dy)
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
    }
}
