/*
 * Steps through the Twitter targets in order and updates the dialog heading and count on the UI
 * thread for each one. It then hides the progress and either re-authenticates the first pending
 * target or submits the schedule.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.SocialTarget
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.setProgressHeading
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.updateProgress

internal suspend fun AsyncContext<SchedulePostActivity>.scheduleWithSessions(
    twitterTargetsWithSession: Set<SocialTarget>,
    activity: SchedulePostActivity,
    userNeedsToGoOnline: Boolean,
    caption: String,
    link: String,
    text: String
) {
    twitterTargetsWithSession.forEachIndexed { i, it ->
        if (weakRef.get()?.isDialogShowing != true) {
            weakRef.get()?.isProcessing = false

            return
        }

        uiThread {
            progressDialog?.setProgressHeading(it.name)
            // The index is zero-based, so the second target reports progress 2.
            progressDialog?.updateProgress(i + 1)
        }

        it.id!!
    }

    uiThread {
        setProgressVisibility(View.GONE)

        if (pendingTargets.isNotEmpty())
            activity.authenticate(pendingTargets.first().network, false, false)
        else if (!userNeedsToGoOnline)
            submitSchedule(caption, link, text)
    }
}
