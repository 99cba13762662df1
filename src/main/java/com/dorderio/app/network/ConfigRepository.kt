package com.dorderio.app.network

import org.json.JSONObject

/**
 * The app's remote configuration: fetched from the server, kept in a cache file and served from
 * there while it is fresh (ConfigRepositoryImpl).
 */
interface ConfigRepository {

    /** Fetches the config, or serves the local one within the minimum fetch interval. */
    suspend fun fetchConfig(ignore403: Boolean = false): Pair<JSONObject?, Int>

    /** The cached config is older than the configured age. */
    suspend fun isOldConfig(): Boolean

    /** Makes sure a config no older than [maxConfigAge] is there; true when one is. */
    suspend fun withConfig(maxConfigAge: Long, ignore403: Boolean = false): Boolean

    /** The config held in memory, in the cache file or in preferences, without the network. */
    suspend fun fetchLocal(): JSONObject?

    /** The app has its remote config at hand (in memory, the cache file or preferences). */
    suspend fun isAllowed(): Boolean = fetchLocal() != null

    /**
     * Fetches the config again when [force]d (the cached one was dropped) or when it is old; true
     * when a config is at hand afterwards.
     */
    suspend fun refresh(force: Boolean): Boolean =
        if (force || isOldConfig()) fetchConfig().first != null else fetchLocal() != null
}
