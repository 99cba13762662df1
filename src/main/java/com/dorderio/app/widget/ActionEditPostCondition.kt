/*
 * Returns true for any ScheduledPost; none of the post's fields are consulted.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.ScheduledPost
import kotlin.jvm.internal.Lambda

internal object ActionEditPostCondition : Lambda<Boolean>(1), Function1<ScheduledPost, Boolean> {
    override fun invoke(p1: ScheduledPost) = true
}
