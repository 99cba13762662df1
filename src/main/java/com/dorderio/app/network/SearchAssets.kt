/*
 * Builds a marketplace search path from a query and filter sets, sends it to the configured server
 * and turns the reply into a JSON array, an empty array for tolerated failures, or null.
 */
package com.dorderio.app.network

import com.dorderio.app.ServerConfig
import com.dorderio.core.util.AppLogger

import java.net.URLEncoder

import org.json.JSONArray

/**
 * The marketplace search path of [currentType] (a search section such as
 * "business/marketplace/search/Image") for [searchQuery], page [lastPage] of [limit] results,
 * narrowed to the given providers, cost models, collections and orientation.
 */
internal fun marketplaceSearchPath(
    currentType: String,
    searchQuery: String,
    lastPage: Int,
    limit: Int,
    currentProviders: Set<String>,
    currentCosts: Set<String>,
    currentCollections: Set<String>,
    currentOrientations: Set<String>
): String {
    var url = "${currentType}?search=${URLEncoder.encode(searchQuery, "utf-8")}&page=$lastPage&size=$limit"
    // One value is sent as a plain key, several as repeated bracketed keys, none adds nothing: {a}
    // gives &provider=a, {a,b} gives &provider[]=a&provider[]=b.
    currentProviders.singleOrNull()?.let {
        url += "&provider=${it}"
    } ?: run {
        for (p in currentProviders)
            url += "&provider[]=${p}"
    }
    currentCosts.singleOrNull()?.let {
        url += "&model=${it}"
    } ?: run {
        for (p in currentCosts)
            url += "&model[]=${p}"
    }
    currentCollections.singleOrNull()?.let {
        url += "&collection=${it}"
    } ?: run {
        for (p in currentCollections)
            url += "&collection[]=${p}"
    }
    // Only the first orientation is sent, even if the set holds more.
    currentOrientations.firstOrNull()?.let {
        url += "&orientation=${it}"
    }

    return url
}

suspend fun Repository.search(
    currentType: String,
    searchQuery: String,
    lastPage: Int,
    limit: Int,
    currentProviders: Set<String>,
    currentCosts: Set<String>,
    currentCollections: Set<String>,
    currentOrientations: Set<String>
): JSONArray? {
    val url = marketplaceSearchPath(currentType, searchQuery, lastPage, limit, currentProviders, currentCosts, currentCollections, currentOrientations)

    val result = api.send<Any?>(url, env = ServerConfig.baseUrl)

    // A 412 is reported here but still treated as an empty result below.
    if (result.code == 412)
        AppLogger.report(Exception("Unexpected result for $url: ${result.body}"))

    // A non-array body yields an empty array for codes under 300, 404 or 412, so 404 gives []
    // while 500 gives null.
    return result.body as? JSONArray
        ?: if (result.code < 300 || result.code == 404 || result.code == 412) JSONArray() else null
}
