/*
 * Image-load callback that re-runs fixHeaderPosition and ignores the Boolean flag.
 */
package com.dorderio.app

object LandingActivityFixHeaderOnImageLoaded : Function2<LandingActivity, Boolean, Unit> {
    override fun invoke(activity: LandingActivity, flag: Boolean) {
        activity.fixHeaderPosition()
    }
}
