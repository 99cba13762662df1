/*
 * Sends a search analytics event when invoked, but only if the screen's current query still equals
 * the text captured at construction, ignoring case, and is longer than one character.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.Screen
import com.dorderio.app.utilities.Analytics

class QueryTextChangeAction(private val templates: SearchableTemplates, private val newText: String) : () -> Unit {
    override fun invoke() {
        if (templates.currentQuery.equals(newText, ignoreCase = true) && newText.length > 1)
            // The event name uses the screen's item name, falling back to "formats" on the create
            // screen or when no name exists.
            Analytics.track(
                "Search ${(if (templates.screenFragment.screen != Screen.CREATE) templates.screenFragment.screen?.itemName else null) ?: "formats"}",
                mapOf("query" to newText)
            )
    }
}
