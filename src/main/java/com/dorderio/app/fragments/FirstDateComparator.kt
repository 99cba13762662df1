package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost

/**
 * Orders scheduled posts by their earliest date.
 */
class FirstDateComparator<T> : Comparator<T> {
    /**
     * Posts with no dates give a null minimum, which compareValues orders before any date. Casting
     * fails if T is not a ScheduledPost.
     */
    override fun compare(a: T, b: T): Int =
            compareValues((a as ScheduledPost).dates.minOrNull(), (b as ScheduledPost).dates.minOrNull())
}
