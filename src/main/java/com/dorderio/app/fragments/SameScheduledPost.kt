/*
 * Predicate matching posts equal to the captured one under ScheduledPost's equals.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ScheduledPost

internal class SameScheduledPost(private val post: ScheduledPost) : (ScheduledPost) -> Boolean {
    override fun invoke(scheduledPost: ScheduledPost) = scheduledPost == post
}
