package com.dorderio.app.activity

import com.dorderio.app.model.Event
import com.dorderio.core.util.trimmedText

/**
 * Runs later with the query captured at scheduling time, so typing in between makes it a no-op.
 */
internal class OnCreateViewSearchQuery(private val activity: TemplateAutomationActivity, private val query: String) : () -> Unit {
    override fun invoke() {
        // Only post the query if the field still shows it and it is not the current search already
        if (activity.searchField?.trimmedText == query && query != activity.searchText) {
            val screen = activity.fragments[activity.selectedPage]?.screen
            // Tags the event with the activity hash so listeners can tell which activity sent it.
            Event("cmdNewSearchString", query, activity.hashCode(), payload = screen).postDelayed(0L)
        }
    }
}
