package com.dorderio.app.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * The hue slider of [CustomColorPicker]: a seek bar from 0 to 360 degrees drawn over a bitmap of
 * the hue circle from red through every hue back to red. The bitmap is made for the bar's size;
 * when that fails (no size yet, no memory) the listener set with [setBitmapGenerationFailedListener]
 * is told, so the screen can ask again once the bar is measured.
 */
class HuePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    private var onBitmapGenerationFailed: (() -> Unit)? = null

    /** The scrolling parent that must not take over the touch while the thumb is dragged. */
    private var scrollParent: ViewGroup? = null

    init {
        max = 360
    }

    fun setBitmapGenerationFailedListener(listener: () -> Unit) {
        onBitmapGenerationFailed = listener
    }

    fun setColorPickerCompatScrollView(scrollView: ViewGroup?) {
        scrollParent = scrollView
    }

    /**
     * Draws the hue bitmap for a bar of [width] x [height] and makes it the bar's background; tells
     * the failure listener when no bitmap can be made.
     */
    fun generateHueBitmap(width: Int, height: Int) {
        val bitmap = try {
            if (width <= 0 || height <= 0) null else createHueBitmap(width, height)
        } catch (e: OutOfMemoryError) {
            null
        }

        if (bitmap == null)
            onBitmapGenerationFailed?.invoke()
        else
            background = BitmapDrawable(resources, bitmap)
    }

    private fun createHueBitmap(width: Int, height: Int): Bitmap {
        val hsv = floatArrayOf(0f, 1f, 1f)
        // One column of pixels per hue step; every row is the same.
        val row = IntArray(width) { x ->
            hsv[0] = 360f * x / width.coerceAtLeast(1)
            Color.HSVToColor(hsv)
        }
        val pixels = IntArray(width * height)
        for (y in 0 until height)
            System.arraycopy(row, 0, pixels, y * width, width)

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh)
            generateHueBitmap(w, h)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> scrollParent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scrollParent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.onTouchEvent(event)
    }
}
