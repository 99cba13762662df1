/*
 * Works like the edit handler, except that failure toasts appear for every target without checking
 * whether the user needs to go online.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.showToastMessage
import com.dorderio.presentations.R

suspend fun SchedulePostActivity.handleScheduleNewResponse(response: ApiResponse<*>) {
    when (response.statusCode) {
        200 -> hasChanges = false
        else -> {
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
