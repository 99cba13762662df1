/*
 * Hides the main progress indicator, puts the duplicate's id into the stored project id list just
 * after the source position, saves that list, then inserts the project into the in-memory list at
 * the same spot.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs

internal suspend fun Projects.addDuplicateToPrefs(position: Int, duplicate: VideoProject) {
    setMainProgressVisibility(View.GONE)
    val projectIds = Prefs.getValue(userPreferences, "prefsKeyVideoProjects", ReadStringListToken()) ?: mutableListOf()
    // At or past the last index the id is appended instead; e.g. with 3 ids and position 2, it
    // goes to the end.
    if (position < projectIds.lastIndex)
        projectIds.add(position + 1, duplicate.id)
    else
        projectIds.add(duplicate.id)
    Prefs.setValue(userPreferences, "prefsKeyVideoProjects", projectIds, WriteStringListToken())
    add(position + 1, duplicate)
}
