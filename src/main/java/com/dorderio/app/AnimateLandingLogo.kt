/*
 * Shows the landing logo container, then two coroutines on the activity's lifecycle scope animate
 * it and the laid-out view back to translationY 0; each skips its animation once stopped is set,
 * and both wait longer before Android 12.
 */
package com.dorderio.app

import android.graphics.drawable.Animatable
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.base.setVisible
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun LandingActivity.animateLandingLogo(thisOnLaidOut: View) {
    delay(100L)
    findViewById<LinearLayout>(R.id.llAppLogo).setVisible()

    lifecycleScope.launch {
        if (!LandingActivity.isAndroid12OrLater())
            delay(500L)

        if (!stopped)
            findViewById<LinearLayout>(R.id.llAppLogo).animate().setInterpolator(DecelerateInterpolator()).translationY(0f).setDuration(400L)
    }
    lifecycleScope.launch {
        // In both cases the slide starts 200 ms after the logo move: 0 and 200 ms on Android 12 or
        // later, 500 and 700 ms before it.
        delay(if (LandingActivity.isAndroid12OrLater()) 200L else 700L)

        if (!stopped) {
            // Start below the visible area and slide up into place
            thisOnLaidOut.translationY = thisOnLaidOut.height.toFloat()
            thisOnLaidOut.animate().setInterpolator(DecelerateInterpolator()).translationY(0f).setDuration(500L)
        }
    }

    (findViewById<ImageView>(R.id.ivAppLogo)?.drawable as? Animatable)?.start()
}
