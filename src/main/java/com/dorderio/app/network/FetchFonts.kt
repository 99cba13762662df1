package com.dorderio.app.network

import android.content.ContextWrapper
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.base.appContext

/**
 * The font lists of [brandKitContext] (see [fetchFontsBlock]): the brand kit fonts, read again
 * when [isInForeground] (the callers' "reload"), the other kit's fonts too unless [isTemplate] (a
 * template uses the fonts of its own kit), and the supported fonts. Returns whether every list is
 * loaded, and whether all were loaded before the call.
 */
internal suspend fun ApiClient.fetchFonts(
    brandKitContext: BrandKitContext,
    contextWrapper: ContextWrapper?,
    isInForeground: Boolean,
    isTemplate: Boolean,
    isPaywalled: Boolean,
    shouldDownload: Boolean,
    companyId: Long
): Pair<Boolean, Boolean> = Dorderio.repository.fetchFontsBlock(
    reloadBrandKitFonts = isInForeground,
    brandKitContext = brandKitContext,
    loadFromAllAssets = !isTemplate,
    loadSupportedFonts = true,
    context = contextWrapper ?: appContext(),
    ignore403 = false,
    configMaxAge = ServerConfig.minimumFetchInterval
)

/**
 * The supported fonts come with the app config: they are stale when the config is.
 */
suspend fun ConfigRepository.isSupportedFontsStale(): Boolean = isOldConfig()

/** Makes sure a config no older than [configMaxAge] (with its supported fonts) is there. */
suspend fun ConfigRepository.fetchSupportedFonts(configMaxAge: Long, ignore403: Boolean): Boolean =
    withConfig(configMaxAge, ignore403)

/**
 * The supported fonts: a config no older than [configMaxAge] ([fetchSupportedFontsBlock]) and the
 * Google font list it names fonts from ([Repository.fetchGoogle]); true when the Google list is at hand.
 */
suspend fun Repository.fetchSupportedFonts(configMaxAge: Long, ignore403: Boolean): Boolean {
    fetchSupportedFontsBlock(ignore403, configMaxAge)
    return fetchGoogle()
}
