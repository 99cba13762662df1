/*
 * Fixes the header position and ignores the forFallback flag.
 */
package com.dorderio.app

internal object InitDorderioFixHeader : (LandingActivity, Boolean) -> Unit {
    override fun invoke(activity: LandingActivity, forFallback: Boolean) {
        activity.fixHeaderPosition()
    }
}
