/*
 * Handles the reply to a schedule deletion. With a callback, it passes true for status 200 and
 * false otherwise, then returns early and skips the request bookkeeping. Without one, success
 * clears hasChanges and failure shows a toast unless the user needs to go online.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R

suspend fun SchedulePostActivity.handleScheduleDeleteResponse(response: ApiResponse<*>, callback: ((Boolean) -> Unit)?) {
    when (response.statusCode) {
        200 -> {
            if (callback != null) {
                callback(true)
                return
            } else
                hasChanges = false
        }
        else -> {
            if (callback != null) {
                callback(false)
                return
            } else if (!userNeedsToGoOnline())
                showToastMessage(getTextResource(R.string.terrible_failure) + "\n" + getTextResource(R.string.please_try_again_soon))
        }
    }

    // Decrementing under the activity's monitor keeps concurrent handlers from losing updates to
    // the counter.
    synchronized(this) {
        pendingRequests--
    }

    onRequestsDone()
}
