/*
 * Rejects every ScheduledPost: invoke returns false without reading the post.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.ScheduledPost
import kotlin.jvm.internal.Lambda

internal object ActionNotForPosts : Lambda<Boolean>(1), Function1<ScheduledPost, Boolean> {
    override fun invoke(p1: ScheduledPost) = false
}
