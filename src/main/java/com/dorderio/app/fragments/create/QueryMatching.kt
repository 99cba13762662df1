package com.dorderio.app.fragments.create

import com.dorderio.core.util.Searchable

/** Whether this text matches the search [query] (contains it, ignoring case; an empty query matches all). */
fun String?.matchesQuery(query: String): Boolean =
    this != null && Searchable.SearchMatcher.matches(null, this, query)
