/*
 * Picks where the next circle of the given radius goes in a packing that starts at the top edge
 * and grows away from it, or returns null when no spot fits. The first circle is centered at the
 * top. After that, a circle either touches one placed circle at a random angle or sits in a spot
 * that touches two placed circles. Every candidate is tested by the shared
 * RandomAdjacentCircleInBounds. The protrusion tolerances are Ref objects shared with that check,
 * so resetting them here changes its edge test at once.
 */
package com.dorderio.app.widget

import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.sin

class RandomAdjacentCircleCandidate(
    private val circles: Circles,
    private val availableWidth: Int,
    private val radius: Double,
    private val diameter: Double,
    private val protrusionToleranceLeft: Ref.IntRef,
    private val protrusionToleranceRight: Ref.IntRef,
    private val inBoundsAndNoOverlap: RandomAdjacentCircleInBounds
)
    : () -> Circle?
{
    override fun invoke(): Circle? {
        if (circles.placedCircles.isEmpty()) {
            return Circle(
                availableWidth / 2.0, // Center horizontally
                radius, // Touching the top edge
                radius
            )
        } else {
            if (
                circles.placedCircles.size == 1 // No pair of circles to place against
                ||
                diameter < minOf(protrusionToleranceLeft.element, protrusionToleranceRight.element) // Both edges leave room for a whole circle
            ) {
                // With both shared tolerances at zero, this and every later bounds check uses the
                // exact edges.
                protrusionToleranceLeft.element = 0
                protrusionToleranceRight.element = 0

                var adjacent: Circle? = null

                // Keeps drawing new random angles until some candidate passes, so this branch
                // returns a non-null circle.
                while (adjacent == null) {
                    for (circle in circles.placedCircles) {
                        val d = circle.radius + radius // Distance to new center with adjacency

                        // Pick a random integer <360deg and get the associated coordinates at the new calculated distance
                        val angle = Math.toRadians(CircleDefaults.random.nextInt(360).toDouble())
                        // For example, an angle of 90° gives cos 0 and sin 1, so the candidate
                        // sits d further from the top edge than the placed circle; both offsets
                        // are truncated to whole numbers.
                        val candidate = Circle(
                            circle.x + (cos(angle) * d).toInt(),
                            circle.y + (sin(angle) * d).toInt(),
                            radius
                        )

                        if (inBoundsAndNoOverlap(candidate)) {
                            adjacent = candidate
                            break
                        }
                    }
                }

                return adjacent
            } else {
                // Collects every unordered pair in list order; for placed A, B and C this gives
                // (A,B), (A,C) and (B,C).
                linkedSetOf<Pair<Circle, Circle>>().apply {
                    val list = circles.placedCircles
                    list.dropLast(1).forEachIndexed { i, a ->
                        list.drop(i + 1).forEach { b ->
                            add(a to b)
                        }
                    }

                    val possibleCircles = ArrayList<Circle>()

                    fun Circle.addIfInBoundsAndNoOverlap() {
                        if (inBoundsAndNoOverlap(this))
                            possibleCircles += this
                    }

                    forEach {
                        circles.getAdjacentCircles(it.first, it.second, radius).let { adjacent ->
                            adjacent.first.addIfInBoundsAndNoOverlap()
                            adjacent.second.addIfInBoundsAndNoOverlap()
                        }
                    }

                    // Picks uniformly among the spots that passed, or returns null when no pair
                    // produced one.
                    return if (possibleCircles.isNotEmpty()) possibleCircles[CircleDefaults.random.nextInt(possibleCircles.size)] else null
                }
            }
        }
    }
}
