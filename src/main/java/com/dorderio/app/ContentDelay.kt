/*
 * Waits 200 ms when isAndroid12OrLater is true and 700 ms otherwise, then runs ContentAnimation
 * once the content is laid out.
 */
package com.dorderio.app

import android.widget.LinearLayout
import com.dorderio.core.util.onLaidOut
import kotlinx.coroutines.delay

internal class ContentDelay(private val activity: LandingActivity) {
    suspend fun start() {
        val delay = if (LandingActivity.isAndroid12OrLater()) 200L else 700L

        delay(delay)

        onLaidOut(activity.findViewById<LinearLayout>(R.id.llContent), ContentAnimation(activity))
    }
}
