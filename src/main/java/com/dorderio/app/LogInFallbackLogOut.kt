/*
 * Callback that only logs the activity's user out when invoked.
 */
package com.dorderio.app

import com.dorderio.app.utilities.logOut

internal class LogInFallbackLogOut(private val activity: LandingActivity) : (() -> Unit) {
    override fun invoke() {
        activity.logOut()
    }
}
