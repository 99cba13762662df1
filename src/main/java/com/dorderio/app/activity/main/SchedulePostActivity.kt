package com.dorderio.app.activity.main

/**
 * Runs after the items are set: refreshes if the list's emptiness changed, then updates the views.
 */
fun SchedulePostActivity.onItemsSet(wasEmpty: Boolean) {
    // Refresh only when the list flips between empty and non-empty.
    if (wasEmpty != isEmpty)
        refresh()

    updateViews()
}
