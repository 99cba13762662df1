/*
 * Handles the outcome of deleting a scheduled post. A failure closes the progress dialog and
 * reports a connection problem. A success removes the post from the cache, announces it and closes
 * the screen.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.showConnectionError as onNoConnection
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R

class DeleteResultHandler(private val activity: SchedulePostActivity) : ((Boolean) -> Unit) {
    override fun invoke(success: Boolean) {
        if (!success) {
            // The connection error is shown only when dismissProgressDialog returns true.
            if (activity.dismissProgressDialog())
                onNoConnection(activity)
        } else {
            Cache.cachedScheduledPosts?.removeAll { it == activity.item }
            showToastRes(activity, R.string.finished)
            Event("cmdPostDeleted", activity.item).postDelayed(0L)
            activity.finish()
        }
        // This runs on both outcomes, so the activity never stays marked as processing.
        activity.isProcessing = false
    }
}
