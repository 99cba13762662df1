/*
 * Sets up the alert whose positive button removes unsupported LinkedIn company pages from the
 * targets and the list items.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Analytics
import com.stripe.android.R
import org.jetbrains.anko.AlertBuilder

class LinkedInPageBlockDialog(private val activity: SchedulePostActivity) : (AlertBuilder<*>) -> Unit {

    override fun invoke(ab: AlertBuilder<*>) {
        ab.positiveButton(R.string.remove) {
            activity.targets.removeAll { SchedulePostActivity.isUnsupportedLinkedInCompanyPage(it) }
            activity.removeItems { SchedulePostActivity.isUnsupportedLinkedInCompanyPage(it) }
        }
        // The event is logged when the alert is built, not when the button is pressed.
        Analytics.logEvent("LinkedIn company page blocked", true, true)
    }
}
