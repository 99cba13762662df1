package com.dorderio.app.fragments.tour

import com.dorderio.app.widget.Circle
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.sqrt

/** The fit test [FormatSetupPage] runs on each candidate position of a new format circle. */
object CirclePlacer {

    /**
     * True when [candidate] lies inside the container ([maxWidth] wide, top edge at 0) and overlaps
     * none of the circles [page] has placed; touching is allowed within [margin] (candidates are
     * built to touch and may be rounded to whole pixels).
     *
     * Records the free room the candidate leaves on each side of the row: [start] keeps the largest
     * gap seen between the start edge and a candidate, [end] the largest gap between a candidate
     * and the end edge. The page leaves the two-circle placement once both exceed a diameter.
     */
    @JvmStatic
    fun fits(candidate: Circle, start: Ref.IntRef, maxWidth: Int, end: Ref.IntRef, page: FormatSetupPage, margin: Double): Boolean {
        val left = candidate.x - candidate.radius
        val right = candidate.x + candidate.radius
        val top = candidate.y - candidate.radius

        if (left < -margin || right > maxWidth + margin || top < -margin)
            return false

        start.element = max(start.element, left.toInt())
        end.element = max(end.element, (maxWidth - right).toInt())

        return page.circles.none { placed ->
            val dx = placed.x - candidate.x
            val dy = placed.y - candidate.y
            sqrt(dx * dx + dy * dy) < placed.radius + candidate.radius - margin
        }
    }
}
