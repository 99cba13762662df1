/*
 * Handles an edit reply. Status 200 clears hasChanges, while any other status shows one toast per
 * target unless the user needs to go online. Both outcomes decrement pendingRequests under lock
 * and then call onRequestsDone.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R

suspend fun SchedulePostActivity.handleScheduleEditResponse(response: ApiResponse<*>) {
    when (response.statusCode) {
        200 -> hasChanges = false
        else -> {
            if (!userNeedsToGoOnline())
                targets.forEach {
                    showToastMessage(com.dorderio.core.base.getString(R.string.could_not_schedule_post_for_s1_on_s2, it.name, it.network.title))
                }
        }
    }

    synchronized(this) {
        pendingRequests--
    }

    onRequestsDone()
}
