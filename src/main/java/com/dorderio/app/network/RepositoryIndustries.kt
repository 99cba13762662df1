package com.dorderio.app.network

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Industry
import kotlinx.coroutines.sync.withLock

/**
 * The mutex keeps concurrent callers from fetching and caching industries twice.
 */
suspend fun Repository.getRootIndustryOptions(language: String): List<Industry>? = requestMutex.withLock {
    if (Cache.getIndustries() == null) {
        Cache.setIndustries(
            api.fetchIndustries(language)?.filterTo(ArrayList()) { industry ->
                industry.visible != false && (industry.icon != null || industry.logo != null) && !industry.subDomain.isNullOrEmpty()
            }
        )
    }

    Cache.getDefaultIndustryOptions()
}
