/*
 * Slides the content block up from one full height of its own below its resting position over 500
 * ms, unless the activity has stopped.
 */
package com.dorderio.app

import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

internal class ContentAnimation(private val activity: LandingActivity) : ((LinearLayout) -> Unit) {
    override fun invoke(llContent: LinearLayout) {
        if (!activity.stopped) {
            llContent.translationY = llContent.height.toFloat()
            llContent.animate().setInterpolator(DecelerateInterpolator()).translationY(0f).setDuration(500)
        }
    }
}
