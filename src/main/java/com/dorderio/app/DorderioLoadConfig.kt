/*
 * Fetches the configuration from the injected config repository and returns whatever fetchConfig
 * yields.
 */
package com.dorderio.app

suspend fun Dorderio.loadConfig() = injectedConfigRepository.fetchConfig()
