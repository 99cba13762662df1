package com.dorderio.app.network

/**
 * Timing of the remote config: [minFetchInterval] is the least time between two fetches from the
 * network, [oldConfigAge] the age from which a cached config counts as old (both milliseconds).
 */
class ConfigProperties(
    val minFetchInterval: Long,
    val oldConfigAge: Long
)
