package com.dorderio.app.widget

import kotlin.math.hypot
import kotlin.math.sqrt

/** Circles laid out one after another in a width; [placedCircles] holds those placed so far, in order. */
class Circles {
    val placedCircles = ArrayList<Circle>()

    /**
     * The two circles of [radius] that touch both [a] and [b]: the crossing points of the circles around [a] and [b]
     * grown by [radius], one on either side of the line joining their centres.
     */
    fun getAdjacentCircles(a: Circle, b: Circle, radius: Double): Pair<Circle, Circle> {
        val ra = radius + a.radius
        val rb = radius + b.radius
        val d = hypot(b.x - a.x, b.y - a.y)

        // Distance from the centre of a to the chord through both crossing points, and the chord's middle
        val along = (d * d + ra * ra - rb * rb) / (2 * d)
        val mx = a.x + along * (b.x - a.x) / d
        val my = a.y + along * (b.y - a.y) / d

        // Half the chord's length, set off along the perpendicular to the line joining the centres
        val half = sqrt(ra * ra - along * along)
        val ox = (b.y - a.y) * half / d
        val oy = (b.x - a.x) * half / d

        return Circle(mx + ox, my - oy, radius) to Circle(mx - ox, my + oy, radius)
    }
}
