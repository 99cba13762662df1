// Stands in for AMDots, the animated dots progress view (com.dots.abedalkareem.amdotsview.AMDots): a row
// of dots that light up one after another while it runs; start() shows it, stop() hides it.
package com.dots.abedalkareem.amdotsview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

class AMDots @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    private var colors: List<Int> = listOf(Color.GRAY, Color.GRAY, Color.GRAY)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var phase = 0f
    private var animator: ValueAnimator? = null

    /** One dot per colour, drawn in this order. */
    fun setColors(colors: List<Int>) {
        if (colors.isNotEmpty()) this.colors = colors
        invalidate()
    }

    /** Shows the view and runs the animation. */
    fun start() {
        visibility = VISIBLE
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, colors.size.toFloat()).apply {
            duration = 300L * colors.size
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** Ends the animation and hides the view. */
    fun stop() {
        animator?.cancel()
        animator = null
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val count = colors.size
        if (count == 0 || width == 0 || height == 0) return
        val slot = width.toFloat() / count
        val radius = min(slot, height.toFloat()) / 3f
        val active = phase.toInt() % count
        for (i in 0 until count) {
            paint.color = colors[i]
            paint.alpha = if (i == active) 255 else 90
            canvas.drawCircle(slot * i + slot / 2, height / 2f, if (i == active) radius else radius * 0.75f, paint)
        }
    }
}
