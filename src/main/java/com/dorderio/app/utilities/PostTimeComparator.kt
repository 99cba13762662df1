/*
 * Orders scheduled posts by modifiedAt via compareValues, smallest value first.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.ScheduledPost

class PostTimeComparator : Comparator<ScheduledPost> {
    override fun compare(post: ScheduledPost, other: ScheduledPost): Int =
        compareValues(post.modifiedAt, other.modifiedAt)
}
