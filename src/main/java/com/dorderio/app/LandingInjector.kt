package com.dorderio.app

/** Sets the injected fields of [LandingActivity] (Hilt_LandingActivity). */
interface LandingInjector {
    fun inject(activity: LandingActivity)
}
