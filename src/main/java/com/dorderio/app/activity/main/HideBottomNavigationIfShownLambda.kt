/*
 * Returns a lambda that hides the given navigation by the first route available: the behavior in
 * its CoordinatorLayout params, then its f value, then the s and t flags when its parent is a
 * CoordinatorLayout, and otherwise a 300 ms slide down by H.
 */
package com.dorderio.app.activity.main

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationBehavior
import com.dorderio.app.widget.AHBottomNavigation

/**
 * Hides the bottom navigation, through the behavior of its coordinator layout params if it has one,
 * else through its own behavior, its coordinator parent or a translation animation.
 */
internal fun MainActivity.hideBottomNavigationIfShownLambda(): (AHBottomNavigation) -> Unit = { navigation ->
    var handledByParamsBehavior = false

    @Suppress("UNCHECKED_CAST")
    val behavior = (navigation.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AHBottomNavigationBehavior<AHBottomNavigation>
    behavior?.let { b ->
        val height = navigation.height
        // The d flag guards the call, so repeated invocations skip d(...) while the flag stays
        // true.
        if (!b.d) {
            b.d = true
            b.d(navigation, height, true, true)
        }
        // Set even when d was already true, so the fallbacks below are skipped whenever the params
        // carry this behavior.
        handledByParamsBehavior = true
    }

    if (!handledByParamsBehavior) {
        val navigationBehavior = navigation.f
        if (navigationBehavior != null) {
            if (!navigationBehavior.d) {
                navigationBehavior.d = true
                // Same guard as above, but passes H rather than the measured height.
                navigationBehavior.d(navigation, navigation.H, true, true)
            }
        } else {
            (navigation.parent as? CoordinatorLayout)?.let {
                // With a CoordinatorLayout parent, only s and t are set here and no animation
                // runs.
                navigation.s = true
                navigation.t = true
            } ?: run {
                // With no behavior and no CoordinatorLayout parent, the view slides down by H over
                // 300 ms.
                ViewCompat.animate(navigation)
                    .translationY(navigation.H.toFloat())
                    .setInterpolator(LinearOutSlowInInterpolator())
                    .setDuration(300)
                    .start()
            }
        }
    }
}
