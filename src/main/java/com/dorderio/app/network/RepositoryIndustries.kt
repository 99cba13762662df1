/*
 * Loads the industry list once under the repository mutex, keeping only visible industries that
 * have an icon or logo and a subdomain, then returns the default options from the cache.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Industry
import com.dorderio.app.model.IndustryOption
import kotlinx.coroutines.sync.withLock

suspend fun Repository.getRootIndustryOptions(language: String): List<IndustryOption>? = requestMutex.withLock {
    // The cache check ignores language, so once the list is filled, later calls with another
    // language get the cached list unchanged.
    if (Cache.getIndustries() == null) {
        Cache.setIndustries(
            api.getIndustries(language)?.filterTo(ArrayList()) { industry ->
                industry.visible != false && (industry.icon != null || industry.logo != null) && !industry.subDomain.isNullOrEmpty()
            }
        )
    }

    Cache.getDefaultIndustryOptions()
}
