/*
 * Resolves the asset behind each brand kit content, first from the cache and then by one batched
 * request per asset type, with the requests run in parallel. Fetched assets are attached to their
 * contents and collected in a map keyed by content type. Each request returns the IDs it could not
 * resolve, and the map is returned only when every request leaves none.
 */
package com.dorderio.app.network

import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.getBrandKitContents
import com.dorderio.core.util.Logger2
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray

suspend fun Repository.getAssets(
    content: List<BrandKitContent?>,
    brandKitContext: BrandKitContext
): Map<String, BrandKitAsset>? = coroutineScope {
    // Keyed by content type, so when several contents share a type only the first one resolved is
    // kept.
    val assetsByContentType = mutableMapOf<String, BrandKitAsset>()

    // Also true for an empty list, which likewise yields an empty map.
    if (content.all { it == null })
        return@coroutineScope emptyMap()

    // Contents with a libraryResourceId of 0 or no assetType are neither cached nor fetched, so
    // they are simply absent from the result.
    val idsToFetchByType = mutableMapOf<BrandKitAssetType, MutableSet<Long>>().apply {
        content.forEach { brandKitContent ->
            if (brandKitContent == null)
                return@forEach

            val cached = brandKitContent.findAsset<BrandKitAsset>(brandKitContext)
            val assetType = brandKitContent.assetType

            if (cached != null)
                assetsByContentType[brandKitContent.type] = cached
            else if (brandKitContent.libraryResourceId != 0L && assetType != null)
                get(assetType).let { ids ->
                    if (ids != null) {
                        ids.add(brandKitContent.libraryResourceId)
                    } else {
                        this[assetType] = mutableSetOf(brandKitContent.libraryResourceId)
                    }
                }
        }
    }

    if (idsToFetchByType.isEmpty())
        return@coroutineScope assetsByContentType

    // Each async block removes the IDs it resolves from its own set and returns what remains.
    idsToFetchByType.map { (type, ids) -> async {
        val endpoint = type.buildEndpoint(brandKitContext.isCompany, *ids.toLongArray())

        val sc = ServerConfig.apiHost()

        // Fetch all the matching assets
        val result = api.request(endpoint, apiBaseUrl = sc)

        // Propagate these to their respective content types and grab the IDs that weren't found
        ((result.data as JSONArray?) ?: result.takeIf { it.code == 204 }?.let { JSONArray() })?.run {
            val assetJsons = buildList {
                repeat(length()) {
                    optJSONObject(it)?.let { e -> add(e) }
                }
            }

            assetJsons.mapNotNull { type.parseAsset(it, false) }.forEach { asset ->
                content.filter { it?.libraryResourceId == asset.id }.forEach { sameIdDifferentType ->
                    if (!assetsByContentType.containsKey(sameIdDifferentType!!.type)) {
                        sameIdDifferentType.setAsset(asset)
                        assetsByContentType[sameIdDifferentType.type] = asset
                    }

                    ids.remove(asset.id)
                }
            }
        }

        // Example: for the IDs {5, 9} where only 5 comes back, 9 is logged as "contentId->9",
        // removed from the context's contents and then cleared, so the call still succeeds.
        if (ids.isNotEmpty() && (result.data != null || result.code == 204)) {
            Logger2.logException(Exception(buildString {
                append(if (brandKitContext.isCompany) "Company" else "Library")
                append(" placeholder content linked to missing ${type.toDisplay}s: ")
                append(ids.joinToString(transform = { missingId ->
                    getBrandKitContents(brandKitContext)?.let { contents ->
                        contents.find { it.libraryResourceId == missingId }?.let { contents.remove(it) }
                    }

                    "${content.find { it?.libraryResourceId == missingId }?.id}->$missingId"
                }))
            }))
            ids.clear()
        }

        ids
    } }.awaitAll().all { it.isEmpty() }.let { if (it) assetsByContentType else null }
}
