/*
 * Suspends until the shared config repository has fetched its config.
 */
package com.dorderio.app

suspend fun landingActivityFetchConfig() {
    Dorderio.configRepository.fetchConfig()
}
