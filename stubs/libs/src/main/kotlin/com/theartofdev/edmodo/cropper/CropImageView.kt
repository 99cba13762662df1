// Stands in for the image cropper's view (com.theartofdev.edmodo.cropper.CropImageView): shows an image
// fitted to the view with a crop window the user drags (corners resize, inside moves); the crop is read in
// image pixels. Also holds the crop result type and the output-size choices.
package com.theartofdev.edmodo.cropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** How a cropped bitmap is brought to the requested size. */
    enum class RequestSizeOptions {
        /** Scaled down, keeping its aspect ratio, to fit inside the requested size. */
        RESIZE_INSIDE
    }

    /** A crop: the chosen area and the whole image, both in the source image's pixels. */
    open class CropResult(val cropRect: Rect?, val wholeImageRect: Rect)

    private var bitmap: Bitmap? = null
    private var imageWidth = 0
    private var imageHeight = 0

    /** Image pixels to view pixels. */
    private val imageToView = Matrix()
    private val imageInView = RectF()

    /** The crop window in image pixels. */
    private val window = RectF()
    private var pendingWindow: Rect? = null

    var minWindowWidth = 40
    var minWindowHeight = 40

    private val density = context.resources.displayMetrics.density
    private val touchSlop = 24 * density
    private val dimPaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * density
    }
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Which edges a drag moves (all four = the whole window). */
    private var dragLeft = false
    private var dragTop = false
    private var dragRight = false
    private var dragBottom = false
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Shows [bitmap], a copy of an image [imageWidth] x [imageHeight] pixels in size (maybe smaller), with
     * the crop window at [initialWindow] (image pixels; null = the whole image).
     */
    fun setImage(bitmap: Bitmap, imageWidth: Int, imageHeight: Int, initialWindow: Rect?) {
        this.bitmap = bitmap
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
        window.set(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        initialWindow?.let { r ->
            val wanted = RectF(r)
            if (wanted.intersect(window) && !wanted.isEmpty) window.set(wanted)
        }
        pendingWindow = null
        layoutImage()
        invalidate()
    }

    val wholeImageRect: Rect
        get() = Rect(0, 0, imageWidth, imageHeight)

    /** The crop window in image pixels, or null before an image is shown. */
    val cropRect: Rect?
        get() = if (bitmap == null) null else Rect(
            window.left.roundToInt(), window.top.roundToInt(), window.right.roundToInt(), window.bottom.roundToInt()
        )

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutImage()
    }

    private fun layoutImage() {
        if (bitmap == null || width == 0 || height == 0 || imageWidth <= 0 || imageHeight <= 0) return
        val padding = 16 * density
        imageToView.setRectToRect(
            RectF(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat()),
            RectF(padding, padding, width - padding, height - padding),
            Matrix.ScaleToFit.CENTER
        )
        imageInView.set(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        imageToView.mapRect(imageInView)
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        canvas.drawBitmap(b, null, imageInView, bitmapPaint)

        val w = RectF(window).also { imageToView.mapRect(it) }
        canvas.drawRect(imageInView.left, imageInView.top, imageInView.right, w.top, dimPaint)
        canvas.drawRect(imageInView.left, w.bottom, imageInView.right, imageInView.bottom, dimPaint)
        canvas.drawRect(imageInView.left, w.top, w.left, w.bottom, dimPaint)
        canvas.drawRect(w.right, w.top, imageInView.right, w.bottom, dimPaint)
        canvas.drawRect(w, borderPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        val w = RectF(window).also { imageToView.mapRect(it) }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                val nearLeft = abs(x - w.left) < touchSlop
                val nearRight = abs(x - w.right) < touchSlop
                val nearTop = abs(y - w.top) < touchSlop
                val nearBottom = abs(y - w.bottom) < touchSlop
                val withinX = x > w.left - touchSlop && x < w.right + touchSlop
                val withinY = y > w.top - touchSlop && y < w.bottom + touchSlop
                dragLeft = nearLeft && withinY
                dragRight = nearRight && withinY && !dragLeft
                dragTop = nearTop && withinX
                dragBottom = nearBottom && withinX && !dragTop
                if (!dragLeft && !dragRight && !dragTop && !dragBottom && w.contains(x, y)) {
                    dragLeft = true; dragRight = true; dragTop = true; dragBottom = true
                }
                lastX = x
                lastY = y
                return dragLeft || dragRight || dragTop || dragBottom
            }
            MotionEvent.ACTION_MOVE -> {
                val scale = imageInView.width() / imageWidth
                val dx = (event.x - lastX) / scale
                val dy = (event.y - lastY) / scale
                lastX = event.x
                lastY = event.y
                moveWindow(dx, dy, scale)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragLeft = false; dragRight = false; dragTop = false; dragBottom = false
                return true
            }
        }
        return false
    }

    /** Moves the dragged edges by (dx, dy) image pixels, keeping the window inside the image and not too small. */
    private fun moveWindow(dx: Float, dy: Float, viewScale: Float) {
        val maxW = imageWidth.toFloat()
        val maxH = imageHeight.toFloat()
        if (dragLeft && dragRight && dragTop && dragBottom) {
            val mx = dx.coerceIn(-window.left, maxW - window.right)
            val my = dy.coerceIn(-window.top, maxH - window.bottom)
            window.offset(mx, my)
            return
        }
        val minW = (minWindowWidth / viewScale).coerceAtMost(maxW)
        val minH = (minWindowHeight / viewScale).coerceAtMost(maxH)
        if (dragLeft) window.left = (window.left + dx).coerceIn(0f, window.right - minW)
        if (dragRight) window.right = (window.right + dx).coerceIn(window.left + minW, maxW)
        if (dragTop) window.top = (window.top + dy).coerceIn(0f, window.bottom - minH)
        if (dragBottom) window.bottom = (window.bottom + dy).coerceIn(window.top + minH, maxH)
    }
}
