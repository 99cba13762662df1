/*
 * Forwards the supported-fonts request to configRepository, with the same arguments.
 */
package com.dorderio.app.network

suspend fun Repository.fetchSupportedFontsBlock(
    ignore403: Boolean,
    configMaxAge: Long
) {
    configRepository.fetchSupportedFonts(configMaxAge, ignore403)
}
