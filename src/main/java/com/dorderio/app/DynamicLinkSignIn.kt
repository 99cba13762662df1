/*
 * Runs after a successful company switch. It closes any progress dialog, enters the app with the
 * deep link and reports the link as handled.
 */
package com.dorderio.app

import android.net.Uri
import com.dorderio.core.util.getToolbarActivity

internal class DynamicLinkSignIn(private val activity: LandingActivity, private val deepLink: Uri?) : (() -> Boolean) {
    override fun invoke(): Boolean {
        activity.getToolbarActivity()?.dismissProgressDialog()
        activity.enterAppWithDefaults(deepLink)
        return true
    }
}
