package com.dorderio.app.utilities

import com.dorderio.app.model.Cache

// Matches cache keys that start with any of the user projects screen keys
private object ClearPdfProjectsFilter: (String) -> Boolean {
    /**
     * A key matches when it begins with any listed prefix; an empty prefix list matches nothing.
     */
    override fun invoke(key: String) =
        Cache.userProjectsScreenKeys.any { key.startsWith(it) }
}
