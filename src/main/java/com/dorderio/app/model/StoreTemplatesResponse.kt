/*
 * Stores a template-list response under dataKey, putting filtered templates into the cache and the
 * item count, more-pages flag and timestamp into that key's recycler state.
 */
package com.dorderio.app.model

import com.dorderio.app.ServerConfig
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import java.util.concurrent.CancellationException
import org.json.JSONArray

suspend fun storeTemplatesResponse(
    response: ApiResponse<JSONArray?>,
    dataKey: String,
    env: String,
    endpoint: String,
) {
    val array = response.result
    // A null body with a status of 300 or above changes nothing; any other null body counts as an
    // empty array.
    if (array == null && response.status >= 300)
        return

    val array2 = array ?: JSONArray()
    RestrictedTemplate.prepareJson(array2)

    // Excluded templates and ones with no items are left out.
    fromJsonOrNull<List<RestrictedTemplate>?>(array2.toString(), TemplateListTypeToken(), "")
        ?.filter { !it.isExcluded() && !it.items().isEmpty() }?.let {
            Cache.templateLists[dataKey] = it.toMutableList()
        }

    with(getRecyclerStateForKey(dataKey)) {
        setItemCount(array2.length())
        // More items are expected only outside the current environment, after 30 or more arrive.
        setHasMore(env != ServerConfig.currentEnvironment() && array2.length() >= 30)
        setTimestamp(
            if (env == ServerConfig.currentEnvironment()) {
                // the timestamp is taken from the endpoint's query part, 0 if it is not a number
                try {
                    // An endpoint of "x?42" gives 42; with no '?', the whole endpoint is parsed.
                    endpoint.substringAfter('?', endpoint).toLong()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Logger2.log(5, t)
                    null
                } ?: 0L
            } else {
                System.currentTimeMillis()
            }
        )
    }
}
