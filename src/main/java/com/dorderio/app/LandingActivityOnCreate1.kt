package com.dorderio.app

/**
 * Suspends until the config repository fetch returns.
 */
suspend fun landingActivityOnCreate1() {
    Dorderio.configRepository.fetchConfig()
}
