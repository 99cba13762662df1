package com.dorderio.app.fragments.tour

import android.view.ViewGroup
import java.util.Random
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Places circles of given sizes in a view so that each new one touches one already there and
 * overlaps none ([circles] holds those placed so far, in view order).
 */
interface CirclePacking {

    /**
     * A placed circle: centre ([x], [y], in pixels) and [size], its diameter as a fraction of
     * [CirclePacking.size].
     */
    class Circle(val x: Float, val y: Float, val size: Double) {

        val radius: Float get() = (size * CirclePacking.size / 2).toFloat()

        /** Lays a view out over this circle: its margins put the top left corner, its size the diameter. */
        fun applyTo(params: ViewGroup.MarginLayoutParams) {
            val diameter = (size * CirclePacking.size).toInt()
            params.width = diameter
            params.height = diameter
            params.leftMargin = (x - radius).toInt()
            params.topMargin = (y - radius).toInt()
        }

        fun overlaps(other: Circle): Boolean = hypot(x - other.x, y - other.y) < radius + other.radius
    }

    companion object {
        /** The length, in pixels, that circle sizes are fractions of: the shorter side of the view packed last. */
        var size: Float = 0f

        private const val ATTEMPTS = 200

        private val random = Random()
    }

    fun circles(): MutableList<Circle>

    /**
     * Places a circle of [size] (a fraction of the shorter side of this view) touching a random
     * circle already placed, without overlapping any or leaving the view, and adds it to
     * [circles]. The first circle, or one that finds no such place, goes at a random free spot
     * (or anywhere, when the view is full).
     */
    fun ViewGroup.getRandomAdjacentCircle(size: Double): Circle {
        val width = width.toFloat()
        val height = height.toFloat()
        CirclePacking.size = min(width, height)

        val placed = circles()
        val radius = (size * CirclePacking.size / 2).toFloat()

        fun fits(circle: Circle) =
            circle.x - radius >= 0 && circle.y - radius >= 0 && circle.x + radius <= width && circle.y + radius <= height &&
                placed.none { it.overlaps(circle) }

        var result: Circle? = null

        if (placed.isNotEmpty()) {
            for (attempt in 0 until ATTEMPTS) {
                val neighbour = placed[random.nextInt(placed.size)]
                val angle = random.nextDouble() * 2 * Math.PI
                // Centres one radius sum apart: the circles touch
                val distance = neighbour.radius + radius
                val candidate = Circle(
                    (neighbour.x + distance * cos(angle)).toFloat(),
                    (neighbour.y + distance * sin(angle)).toFloat(),
                    size
                )
                if (fits(candidate)) {
                    result = candidate
                    break
                }
            }
        }

        if (result == null) {
            val freeWidth = (width - 2 * radius).coerceAtLeast(0f)
            val freeHeight = (height - 2 * radius).coerceAtLeast(0f)
            var candidate: Circle
            var attempt = 0
            do {
                candidate = Circle(radius + random.nextFloat() * freeWidth, radius + random.nextFloat() * freeHeight, size)
            } while (!fits(candidate) && ++attempt < ATTEMPTS)
            result = candidate
        }

        placed.add(result)
        return result
    }
}
