/*
 * Starts SchedulePostActivity for result code 6003 with the project's cache key, the page index
 * and dateTime, but only when checkCanSchedule returns true.
 */
package com.dorderio.app.fragments

import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.checkCanSchedule

internal suspend fun UserProjects.openSchedule(project: Project, page: Int) {
    if (checkCanSchedule())
        startActivityForResult<SchedulePostActivity>(
            6003,
            "argProject" to project.getCacheKey(),
            "index" to page,
            "DATE" to dateTime
        )
}
