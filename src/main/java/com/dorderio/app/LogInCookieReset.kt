/*
 * Logs out; used as the dismiss action of the SSO sign-in error.
 */
package com.dorderio.app

import com.dorderio.app.utilities.logOut

internal class LogInCookieReset(private val activity: LandingActivity) : (() -> Unit) {
    override fun invoke() {
        activity.logOut()
    }
}
