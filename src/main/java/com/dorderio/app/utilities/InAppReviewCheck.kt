/*
 * Decides after the review flow whether a review was shown: only when activityStops exceeds the
 * count captured at construction is it logged as displayed; otherwise the failure is reported and
 * the store page opened.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.base.activityStops
import com.dorderio.core.util.Logger2

internal class InAppReviewCheck(private val runningActivitiesBeforeLaunchReviewFlow: Int, private val thisRunCatching: Activity) : () -> Unit {
    override fun invoke() {
        if (activityStops > runningActivitiesBeforeLaunchReviewFlow) {
            Analytics.logEvent("In-app review displayed", true, true)
        } else {
            Logger2.reportError(Exception("launchReviewFlow failed without exception"))
            thisRunCatching.openInStore()
        }
    }
}
