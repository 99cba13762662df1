/*
 * Shows the logo after a pause that depends on the Android version, then runs AppLogoAnimation
 * once layout has given the logo a size.
 */
package com.dorderio.app

import android.view.View
import android.widget.LinearLayout
import com.dorderio.core.util.onLaidOut
import kotlinx.coroutines.delay

internal class AppLogoDelay(
    private val activity: LandingActivity,
    private val screenHeight: Float
) {
    suspend fun start () {
        if (!LandingActivity.isAndroid12OrLater())
            // The 500 ms pause runs only when isAndroid12OrLater is false.
            delay(500L)

        with(activity.findViewById<LinearLayout>(R.id.llAppLogo)) {
            visibility = View.VISIBLE
            onLaidOut(this, AppLogoAnimation(activity, screenHeight))
        }
    }
}
