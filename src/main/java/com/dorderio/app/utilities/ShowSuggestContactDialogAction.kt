/*
 * Opens the feedback form with a fixed "reason" entry, as a callable no-argument action.
 */
package com.dorderio.app.utilities

import android.app.Activity

class ShowSuggestContactDialogAction(private val activity: Activity, private val reason: String) : () -> Unit {
    override fun invoke() {
        activity.showFeedbackForm {
            it.put("reason", reason)
        }
    }
}
