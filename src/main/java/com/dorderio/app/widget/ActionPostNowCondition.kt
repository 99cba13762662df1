/*
 * Passes a post only if it is not yet published and ScheduledPost.isScheduled reports it as
 * scheduled.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.ScheduledPost
import kotlin.jvm.internal.Lambda

internal object ActionPostNowCondition : Lambda<Boolean>(1), Function1<ScheduledPost, Boolean> {
    override fun invoke(p1: ScheduledPost): Boolean {
        return !p1.isPublished && ScheduledPost.isScheduled(p1)
    }
}
