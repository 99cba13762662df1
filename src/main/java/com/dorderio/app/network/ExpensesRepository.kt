/*
 * Fetches the user's expense records and rewrites the shared Cache.listeners list from them.
 * fetchExpenses sends the request and then, on the background dispatcher, replaces the cached ids
 * with the purchase ids of brand_template purchases, or with -1 when there are none. It returns an
 * ApiResult built from the old and new ids.
 */
package com.dorderio.app.network

import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.mapJsonObjectsTo
import org.json.JSONArray
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.plusDistinct
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers
import kotlinx.coroutines.withContext

class ExpensesRepository(
    private val api: ApiClient,
    private val dispatchers: AppDispatchers
) {
    /** Reads the user's purchases again (see [fetchExpenses]). */
    suspend fun load(): ApiResult = fetchExpenses()

    suspend fun fetchExpenses(): ApiResult {
        // In the company flow, no request is sent and a success with a false second flag is
        // returned.
        if (isInCompanyFlow) return ApiResult(true, false)

        val response = api.request("affiliation/expense", apiBaseUrl = ServerConfig.apiBaseUrl)

        return withContext(dispatchers.background) {
            // A 204 with no body still counts as success, so the cache becomes the single -1
            // entry.
            if (response.data != null || response.statusCode == 204) {
                // The ids are copied before clearing, so the old ids can still be compared at the
                // return.
                val ids = Cache.listeners.toList()

                Cache.listeners.clear()
                // -1 stands in for an empty result
                Cache.listeners.addAll(ArrayList<Long>().also { ids ->
                    (response.data as? JSONArray).mapJsonObjectsTo(ids) {
                        takeIf { optString("purchase_type") == "brand_template" }?.getLong("purchase_id")
                    }
                }.takeUnless { it.isEmpty() }
                    ?: listOf(-1L))

                return@withContext ApiResult(true, ids.plusDistinct(Cache.listeners).isNotEmpty())
            } else {
                if (response.data != null)
                    Logger2 += Exception("Weird result for affiliation/expense ${response.statusCode}: ${JsonHelper.stringify(response.data)}")

                return@withContext ApiResult(false, false)
            }
        }
    }
}
