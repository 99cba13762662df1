package com.dorderio.app.domain

import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.network.Repository
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * One page of a stock media picker's marketplace search (Repository.search), each result read by
 * [parse] (its JSON and whether the layout is the large one).
 */
class SearchOptionsUseCase<T>(
    private val repository: Repository,
    private val parse: (JSONObject, Boolean) -> T?
) {

    /**
     * Page [page] of [rows] results for [term] in the search [section] (the default image section
     * of [config]'s type when empty), narrowed to the picker's filter sets, which go to the search
     * in the order its filters take them (providers, cost models, collections, orientations; GUESS
     * from the picker's use: no search runs without [providerFilter], and all of them with no
     * [costFilter] is the unfiltered state). Results already listed ([items]) are left out unless
     * [refresh]. Null when the search failed, or when the picker's search [currentKey] is no longer
     * [key] (the answer is for an earlier search).
     */
    suspend fun search(
        term: String,
        key: String,
        rows: Int,
        page: Int,
        section: String?,
        providerFilter: Set<String>,
        costFilter: Set<String>,
        collectionFilter: Set<String>,
        orientationFilter: Set<String>,
        config: SearchOptions.MarketplaceConfig?,
        refresh: Boolean,
        largeLayout: Boolean,
        items: List<T>,
        currentKey: () -> String
    ): List<T>? {
        val type = section?.takeIf { it.isNotEmpty() }
            ?: "business/marketplace/search/" + (config?.type ?: "image").replaceFirstChar { it.uppercase() }

        val results = try {
            repository.search(term, page, rows, type, providerFilter, costFilter, collectionFilter, orientationFilter)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(5, e)
            return null
        }

        if (currentKey() != key)
            return null

        val found = ArrayList<T>()
        for (i in 0 until results.length()) {
            val jo = results.optJSONObject(i) ?: continue
            val item = try {
                parse(jo, largeLayout)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(6, e)
                null
            } ?: continue
            if ((refresh || item !in items) && item !in found)
                found.add(item)
        }
        return found
    }
}

/**
 * A marketplace search result as media, read as the element picker reads its results: the licence
 * id (the one-off licence, else the item's id), provider, cost model, collection, description,
 * type and price code, and the versions in "data" (by size); the thumbnail is the best version for
 * the layout ([largeLayout]), the url the largest. Null without a usable version.
 */
fun marketplaceMedia(jo: JSONObject, largeLayout: Boolean): Media? {
    val media = Media(Media.typeOnlineUrl)
    val marketplace = jo.optJSONObject("marketplace")
    media.mediaId = marketplace?.let { optStringOrNull("one_off", null, it) } ?: optStringOrNull("id", null, jo) ?: return null
    media.provider = optStringOrNull("provider", null, jo)
    media.model = optStringOrNull("model", null, jo)
    media.collection = optStringOrNull("collection", null, jo)
    media.description = optStringOrNull("description", null, jo)
    media.contentType = optStringOrNull("type", null, jo)
    media.priceCode = marketplace?.let { optStringOrNull("price_code", null, it) }

    val versions = ArrayList<Licenseable.ImageVersion>()
    jo.optJSONObject("data")?.let { data ->
        for (name in data.keys()) {
            val version = data.optJSONObject(name) ?: continue
            val url = optStringOrNull("url", null, version) ?: continue
            versions.add(Licenseable.ImageVersion(name, url, version.optDouble("width", 0.0).toFloat(), version.optDouble("height", 0.0).toFloat()))
        }
    }
    if (versions.isEmpty()) return null
    versions.sortBy { it.longerSide }
    media.versions = versions

    val best = media.getBestThumbVersion(largeLayout) ?: versions.first()
    media.thumbUrl = best.url
    media.url = versions.last().url
    (best.size.takeIf { it.width > 0f && it.height > 0f } ?: versions.firstOrNull { it.width > 0f && it.height > 0f }?.size)
        ?.let { media.size = it }
    media.purchaseJson = jo.toString()
    return media
}
