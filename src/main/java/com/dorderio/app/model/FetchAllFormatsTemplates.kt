/*
 * Refreshes the first page of templates for each of a company's format sections, skipping sections
 * whose cached copy is still current. Sections on the batch API version are collected and sent as
 * one batch request. Other sections each get their own request in a coroutine launched on the IO
 * dispatcher. Every response goes to storeTemplatesResponse under a per-section cache key.
 */
package com.dorderio.app.model

import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.MethodType
import com.dorderio.core.base.Config
import com.dorderio.core.util.snakeToTitle
import com.dorderio.core.util.withContextCatching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

internal suspend fun CoroutineScope.fetchAllFormatsTemplates(
    repository: FormatsRepository,
    companyId: String,
    formatsChanged: Boolean
) {
    val versionedFormats: MutableList<FormatCategory> = repository.getSections(companyId).toMutableList()
    // Custom formats are removed, so they never get a templates request.
    versionedFormats.removeAll { it.key == "CUSTOM_FORMATS" }

    // The map is keyed by cache key, and its insertion order keeps the keys and requests aligned
    // for the later index-based pairing.
    val requests = mutableMapOf<String, Triple<String, MethodType, Any>>()
    // Holds the tracker timestamps read before any request, so the batch step can compare them
    // after the response arrives.
    val serverTimestamps = mutableMapOf<String, Long>()
    val cacheTracker = Config.generatedTemplatesCacheTracker

    for (versionedFormat in versionedFormats) {
        // When exactly one item is in the repository, that format's endpoint is used; with none or
        // several, the campaign endpoint and an _ALL_FORMATS key are used.
        val genericFormat = versionedFormat.items.singleOrNull { it.isInRepository() }
        val cacheKey = "${Screen.TEMPLATES.name.snakeToTitle()}_${companyId}_${genericFormat?.key ?: ("${versionedFormat.key}_ALL_FORMATS")}"
        val (endpoint, version) = genericFormat?.let {
            repository.versionedEndpoints.resolveEndpoint("brand/companies/%1\$s/formats/%2\$s/templates?consume".format(companyId, it.id), "=true&limit=30&first=0")
        } ?: run {
            repository.versionedEndpoints.resolveEndpoint("brand/companies/%1\$s/campaigns/%2\$s/templates?consume".format(companyId, versionedFormat.id), "=true&limit=30&first=0")
        }
        // A missing tracker or timestamp counts as 0L, and only real timestamps are recorded.
        val expectedServerTimestamp = cacheTracker?.getTimestamp(cacheKey)?.also {
            serverTimestamps[cacheKey] = it
        } ?: 0L

        // Unless formats changed, a cached entry is kept. With a timestamp of 1000 and a duration
        // of 500, it is kept until the clock reaches 1500.
        if (!formatsChanged && Cache.generatedTemplates.containsKey(cacheKey)) {
            if (version == ServerConfig.cacheBustApiVersion()) {
                // On the cache-bust version, the text after '?' in the endpoint must equal the
                // expected timestamp for the cache to count as current.
                val bustToken = endpoint.substringAfter('?')
                if (bustToken.toLong() == expectedServerTimestamp)
                    continue
            } else {
                if (cacheTracker?.let { System.currentTimeMillis() < it.getDuration(cacheKey) + expectedServerTimestamp } == true)
                    continue
            }
        }

        // Batch-version sections are queued, while any other section with items is fetched right
        // away.
        if (version == ServerConfig.batchApiVersion()) {
            requests[cacheKey] = Triple(endpoint, MethodType.GET, Unit)
        } else if (genericFormat != null || versionedFormat.items.isNotEmpty()) {
            // Fetch only the first page
            launch(repository.dispatchers.io) {
                val response = repository.api.execute<JSONArray?>(
                    endpoint, httpHost = version,
                    dispatcher = repository.dispatchers.io
                )
                withContextCatching(repository.dispatchers.io) {
                    storeTemplatesResponse(response, cacheKey, version, endpoint)
                }
            }
        }
    }

    // If nothing was queued, the batch call is skipped.
    if (requests.isEmpty())
        return

    val serverTimestampPairs = requests.keys.toList()
    val serverTimestampRequests = requests.values.toList()

    val (serverTimestampResponses, status) = repository.api.batchApiRequest<JSONArray?>(
        serverTimestampRequests,
        dispatcher = repository.dispatchers.io
    )

    // Only a 207 multi-status result is processed; any other status leaves all batched sections
    // unstored.
    if (status.code != 207)
        return

    val version = ServerConfig.batchApiVersion()
    // Each response is paired with its key and endpoint by index.
    serverTimestampResponses.forEachIndexed { i, response ->
        val key = serverTimestampPairs[i]
        val endpoint = serverTimestampRequests[i].first

        val ts = cacheTracker?.getTimestamp(key)

        // A response is dropped if the tracker's timestamp changed after it was read; null on both
        // sides counts as a match.
        if (ts != serverTimestamps[key]) return@forEachIndexed

        withContextCatching(repository.dispatchers.io) {
            storeTemplatesResponse(response, key, version, endpoint)
        }
    }
}
