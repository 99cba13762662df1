/*
 * Zero-argument callback posting the search field's trimmed text as a new-search event tagged with
 * the box's hash code.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.view.TextInputEditText
import kotlin.jvm.internal.Lambda

internal class OnlineSearchBoxNewSearch(private val searchBox: OnlineSearchBox) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        val searchText: TextInputEditText? = searchBox.searchField
        // A null field still posts, with an empty query.
        val query = searchText?.let { it.getTrimmedText() } ?: ""
        Event("cmdNewSearchString", query, searchBox.hashCode(), null, null, null, null, null, null, true).postDelayed(0)
    }
}
