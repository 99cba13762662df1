/*
 * Slides the laid-out logo up to its resting position over 400 ms, unless the activity has
 * stopped.
 */
package com.dorderio.app

import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

internal class AppLogoAnimation(
    private val activity: LandingActivity,
    private val screenHeight: Float
) : ((LinearLayout) -> Unit) {
    override fun invoke(llAppLogo: LinearLayout) {
        if (!activity.stopped) {
            // The slide starts one footer height below its resting position, or one screen height
            // below when there is no footer view.
            llAppLogo.translationY = activity.footerView?.height?.toFloat() ?: screenHeight

            llAppLogo.animate().setInterpolator(DecelerateInterpolator()).translationY(0f).setDuration(400)
        }
    }
}
