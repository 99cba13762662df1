/*
 * Loads the user's placeholder assets for a company, keyed by placeholder name or asset id. The
 * result replaces the brand kit cache unless the user changed mid-request. Returns null when the
 * response has no usable body.
 */
package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.userHash
import com.dorderio.core.util.optStringNull
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap

suspend fun Repository.fetchUserPlaceholderAssetsBlock(companyId: Long): Map<String, BrandKitAsset>? {
    // Read before the request so a user switch can be detected afterwards.
    val existingUserHash = userHash

    val response = api.getMyPlaceholders(companyId)
    // An empty response (204) counts as an empty list
    val array = response.result ?: (if (response.status == 204) JSONArray() else null) ?: return null

    val assets = LinkedHashMap<String, BrandKitAsset>()
    (0 until array.length()).mapNotNull { array.optJSONObject(it) }.forEach {
        // Entries with an unrecognised type or an unparsable asset are dropped.
        val asset = BrandKitAssetType.parseType(it.getString("type"))?.parseAsset(it, false)
        if (asset != null) {
            // Duplicate keys keep the later asset at the first entry's position.
            assets[it.optStringNull("placeholder", null) ?: asset.id.toString()] = asset
        }
    }

    // Skip caching if the user changed while waiting for the response
    if (existingUserHash == userHash) {
        Cache.brandKitCacheMap = ConcurrentHashMap<String, Any>(assets)
    }

    return assets
}
