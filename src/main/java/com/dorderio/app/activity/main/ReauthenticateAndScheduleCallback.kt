/*
 * Decides what follows a re-authentication step that reports whether the user needs to go online.
 * With targets still pending, it prepares a progress dialog for the Twitter targets and runs
 * scheduleWithSessions on the IO dispatcher. Otherwise it either clears isProcessing or submits
 * the schedule directly. Caption, link and text are fixed at construction and passed unchanged to
 * whichever path submits.
 */
package com.dorderio.app.activity.main

import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.App
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnDispatcher
import com.dorderio.presentations.R

internal class ReauthenticateAndScheduleCallback(
    private val activity: SchedulePostActivity,
    private val caption: String,
    private val link: String,
    private val text: String
) : (Boolean) -> Unit {
    override fun invoke(userNeedsToGoOnline: Boolean) {
        if (!activity.pendingTargets.isNullOrEmpty()) {
            // Twitter targets with an id are collected into the set
            val twitterTargetsWithSession = LinkedHashSet<SocialTarget>()
            activity.pendingTargets?.forEach {
                if (it.network == App.TWITTER && it.id != null)
                    twitterTargetsWithSession.add(it)
            }

            if (twitterTargetsWithSession.isNotEmpty()) {
                activity.showProgressDialogWithText(
                    getTextResource(R.string.signing_in),
                    App.TWITTER.displayName,
                    false
                )

                (activity.progressDialog?.findViewById(android.R.id.progress) as? ProgressBar)?.max = twitterTargetsWithSession.size
            }

            // This runs even when no Twitter target was collected, so scheduleWithSessions still
            // decides between authenticating and submitting.
            activity.launchOnDispatcher(activity.lifecycleScope, dispatcher = ioDispatcher) {
                scheduleWithSessions(twitterTargetsWithSession, activity, userNeedsToGoOnline, caption, link, text)
            }
        } else if (userNeedsToGoOnline)
            activity.isProcessing = false
        else
            activity.submitSchedule(caption, link, text)
    }
}
