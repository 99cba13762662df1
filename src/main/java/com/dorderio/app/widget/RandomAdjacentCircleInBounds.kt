/*
 * Accepts a circle only if it stays inside the horizontal edges, widened by the shared tolerances,
 * sits below the top edge and overlaps no placed circle by more than overlapTolerance; there is no
 * bottom bound.
 */
package com.dorderio.app.widget

import kotlin.jvm.internal.Ref
import kotlin.math.hypot

class RandomAdjacentCircleInBounds(
    private val circles: Circles,
    private val protrusionToleranceLeft: Ref.IntRef,
    private val availableWidth: Int,
    private val protrusionToleranceRight: Ref.IntRef,
    private val overlapTolerance: Double
)
    : (Circle) -> Boolean
{
    // The tolerances are read on each call. For example, two circles of radius 10 with an overlap
    // tolerance of 2 pass with centers 18 apart but fail at 17.9.
    fun Circle.inBoundsAndNoOverlap(): Boolean {
        // Within given boundaries
        if (
            -protrusionToleranceLeft.element <= x - radius
            &&
            x + radius <= availableWidth + protrusionToleranceRight.element
            &&
            0 <= y - radius
        ) {
            // Does not overlap other circles
            return circles.placedCircles.none { hypot(x - it.x, y - it.y) < radius + it.radius - overlapTolerance }
        }

        return false
    }

    override fun invoke(circle: Circle) = circle.inBoundsAndNoOverlap()
}
