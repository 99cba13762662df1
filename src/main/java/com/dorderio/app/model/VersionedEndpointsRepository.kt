/*
 * Keeps an in-memory map from endpoint paths to versioned keys and uses it to choose each
 * request's path and host. The map is filled from JSON files on disk by getAll, or from the server
 * by fetchApiVersions. fetchApiVersions hands the server data to update, which merges it and saves
 * changes to a file in the background. Both suspend methods hold the same mutex, but
 * resolveEndpoint and update do not take the lock themselves.
 */
package com.dorderio.app.model

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.ApiClient
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isPartnerFlavor
import com.dorderio.app.utilities.usesDefaultCompanyEndpoints
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.withContextCatching
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.dorderio.app.coroutines.CoroutineDispatchers as AppDispatchers
import java.io.File
import java.util.Locale

@StabilityInferred(parameters = 0)
class VersionedEndpointsRepository(
    private val dir: String,
    private val internalScope: CoroutineScope,
    private val dispatchers: AppDispatchers,
    private val gson: Gson,
    private val api: ApiClient
) {
    private val mutex = Mutex()

    private val endpoints = mutableMapOf<String, String>()

    /**
     * A versioned key is paired with the API base URL. Otherwise the path plus the suffix is
     * paired with the plain base URL. For example, an unmatched "orders" with suffix "?1" gives
     * ("orders?1", base URL).
     */
    fun resolveEndpoint(endpoint: String, suffixIfNotFound: String): Pair<String, String> {
        // Look up the versioned key, with or without the api/ prefix
        endpoints[endpoint]?.let { return Pair(it, ServerConfig.getApiBaseUrl()) }

        endpoints["api/$endpoint"]?.let { return Pair(it, ServerConfig.getApiBaseUrl()) }

        return Pair("$endpoint$suffixIfNotFound", ServerConfig.getBaseUrl())
    }

    /**
     * If withContextCatching yields null, the result is ApiResult(false, false).
     */
    suspend fun fetchApiVersions(companyId: String): ApiResult = withContextCatching(dispatchers.io) {
        mutex.withLock {
            // The timestamp query keeps the request from being served from a cache
            val url = String.format(Locale.US, "api/brand/companies/%s/version?%d", companyId, System.currentTimeMillis())
            // FORCE_NETWORK makes OkHttp skip its response cache for this call.
            val json = api.execute<Any?>(url, httpHost = ServerConfig.getApiBaseUrl(), listener = { it.cacheControl(okhttp3.CacheControl.FORCE_NETWORK) })

            val apiVersions = json.result
            val updated = if (apiVersions != null) {
                val jObject = apiVersions as JSONObject
                // Each top-level key maps to "key?version". For example,
                // {"orders":{"key":"v2/orders","version":3}} gives "orders" to "v2/orders?3".
                // getJSONObject throws if a value is not an object.
                val endpointToNewKey = jObject.keys().asSequence().associateWith { path -> jObject.getJSONObject(path).let { it.getString("key") + "?" + it.getInt("version") } }

                update(companyId, endpointToNewKey)
            } else false

            // The first flag says whether the server sent data, and the second says whether any
            // key changed.
            ApiResult(apiVersions != null, updated)
        }
    } ?: ApiResult(false, false)

    suspend fun getAll(): Map<String, String> = withContext(dispatchers.io) {
        mutex.withLock {
        // Disk is read only while the map is empty, so later calls return the in-memory entries
        // without touching the files.
        if (endpoints.isEmpty()) {
            try {
                val cId = getActiveCompanyId()

                val file = withContext(dispatchers.io) { getFile(cId) }
                if (file.exists()) endpoints += gson.fromJson(file.readText(), CacheMapTypeToken())

                if (usesDefaultCompanyEndpoints()) {
                    val defaultFile = withContext(dispatchers.io) { getFile("dorderio") }
                    // Default entries are added after the company file, so they overwrite keys the
                    // two files share.
                    endpoints += gson.fromJson(defaultFile.readText(), FileMapTypeToken())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // A missing or unreadable file leaves whatever was loaded so far
            }
        }
        }

        // This is the same map object that update later writes into, not a snapshot.
        endpoints
    }

    fun update(companyId: String, data: Map<String, String>): Boolean {
        // This is true when any incoming pair is new or differs. Empty data gives false and no
        // file write.
        val updated = data.any {
            endpoints[it.key] != it.value
        }

        // The data is merged even when nothing changed, so the map always holds every incoming
        // pair.
        endpoints += data

        if (updated) {
            // Only the incoming data is written, not the merged map. The write runs on
            // internalScope and the caller does not wait for it.
            internalScope.launchCatching(block = {
                val file = withContext(dispatchers.io) { getFile(companyId) }
                file.writeText(gson.toJson(data))
            })
        }

        return updated
    }

    private fun getFile(companyId: String): File {
        // Builds that are neither partner nor micro-app share one "dorderio" file name, whatever
        // companyId is passed.
        val fileName = "version_endpoints_${if (!isPartnerFlavor() && !hasMicroAppFlavor()) "dorderio" else companyId}${Cache.BUILD_SUFFIX}.json"
        val f = File(dir, fileName)

        // Carry over the file stored under the older, unsuffixed name
        if (!f.exists()) {
            val oldF = File(dir, "version_endpoints.json")
            if (oldF.exists()) {
                // The old file is moved rather than copied, so it is carried over at most once.
                oldF.renameTo(f)
            }
        }

        return f
    }
}
