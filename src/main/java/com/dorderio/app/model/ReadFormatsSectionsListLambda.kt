/*
 * Clears the formats cache key for idWithSuffix, then, only if the list has entries, launches a
 * save of it to its cache file on the repository's scope.
 */
package com.dorderio.app.model

import com.dorderio.core.util.launchCatching

class ReadFormatsSectionsListLambda(
    private val repository: FormatsRepository,
    private val idWithSuffix: String,
    private val list: List<FormatCategory>
) {
    suspend operator fun invoke() {
        PrefsHelper.resetKey(StringBuilder("prefsKeyFormatsCacheFor_"), idWithSuffix, repository.prefs)
        if (list.isNotEmpty())
            repository.scope.launchCatching {
                repository.saveFormats(idWithSuffix, list)
            }
    }
}
