/*
 * Decides which font sources still need fetching, then fetches only those in parallel. Three
 * BooleanRef flags start out true when a part needs no fetch and are handed to the fetch lambdas,
 * so each fetch can record success. User and company brand kit fonts depend on login, reload
 * requests and cached lists, and supported fonts depend on the Fonts.googleFonts cache and its
 * staleness. The result pairs "everything loaded now" with "everything was already loaded before
 * any fetch".
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.core.util.asyncAll
import kotlin.jvm.internal.Ref

internal suspend fun fetchUserAssets(userFontsLoaded: Ref.BooleanRef, repository: Repository, brandKitContext: BrandKitContext, context: Context, ignore403: Boolean) {
    // A company context is swapped for USER_ASSETS, so this always fetches personal fonts.
    val assetsContext = brandKitContext.takeIf { !it.isCompany } ?: BrandKitContext.USER_ASSETS
    // The flag records whether the fetch succeeded, not just that it was attempted.
    userFontsLoaded.element = repository.fetchAssetsWithoutPagination(assetsContext, BrandKitAssetType.FONT, context, ignore403).success
}

internal suspend fun fetchCompanyAssets(companyFontsLoaded: Ref.BooleanRef, repository: Repository, brandKitContext: BrandKitContext, context: Context, ignore403: Boolean) {
    // Mirrors fetchUserAssets: a non-company context is swapped for COMPANY_ASSETS.
    val assetsContext = brandKitContext.takeIf { it.isCompany } ?: BrandKitContext.COMPANY_ASSETS
    companyFontsLoaded.element = repository.fetchAssetsWithoutPagination(assetsContext, BrandKitAssetType.FONT, context, ignore403).success
}

internal suspend fun fetchSupported(supportedFontsLoaded: Ref.BooleanRef, repository: Repository, ignore403: Boolean, configMaxAge: Long) {
    supportedFontsLoaded.element = repository.fetchSupportedFonts(
        configMaxAge = configMaxAge,
        ignore403 = ignore403
    )
}

suspend fun Repository.fetchFontsBlock(
    reloadBrandKitFonts: Boolean,
    brandKitContext: BrandKitContext,
    loadFromAllAssets: Boolean,
    loadSupportedFonts: Boolean,
    context: Context,
    ignore403: Boolean,
    configMaxAge: Long
): Pair<Boolean, Boolean> {
    // Each flag is true when that part needs no fetching
    val userFontsLoaded = Ref.BooleanRef()
    // Logged-out users need nothing. Otherwise, with no reload, a company context needs user fonts
    // only when loadFromAllAssets is set and USER_ASSETS is uncached.
    userFontsLoaded.element = !isLoggedIn || !reloadBrandKitFonts &&
            (if (brandKitContext.isCompany) !loadFromAllAssets || brandKitFonts(BrandKitContext.USER_ASSETS) != null
            else brandKitFonts(brandKitContext) != null)

    val companyFontsLoaded = Ref.BooleanRef()
    // Also skipped when neither all assets nor the company flow are wanted; e.g. a user context
    // with loadFromAllAssets false skips company fonts.
    companyFontsLoaded.element = !isLoggedIn || !loadFromAllAssets && !isInCompanyFlow ||
            !reloadBrandKitFonts &&
            (if (brandKitContext.isCompany) brandKitFonts(brandKitContext) != null
            else !loadFromAllAssets || brandKitFonts(BrandKitContext.COMPANY_ASSETS) != null)

    val supportedFontsLoaded = Ref.BooleanRef()
    // A non-empty but stale googleFonts list still triggers a refetch.
    supportedFontsLoaded.element = !loadSupportedFonts ||
            Fonts.googleFonts.isNotEmpty() && !configRepository.isSupportedFontsStale()

    // Captured before any fetch, so it reports only the cached state.
    val alreadyLoaded = userFontsLoaded.element && companyFontsLoaded.element && supportedFontsLoaded.element

    // Parts already loaded pass null, so asyncAll runs only the missing fetches.
    if (asyncAll(
            *arrayOf(
                if (userFontsLoaded.element)
                    null
                else
                    suspend { fetchUserAssetsHandler(userFontsLoaded, this, brandKitContext, context, ignore403) }
                , if (companyFontsLoaded.element)
                    null
                else
                    suspend { fetchCompanyAssetsHandler(companyFontsLoaded, this, brandKitContext, context, ignore403) }
                , if (supportedFontsLoaded.element)
                    null
                else
                    suspend { fetchSupportedHandler(supportedFontsLoaded, this, ignore403, configMaxAge) }
            )
        ).isNotEmpty()
    ) {
        // A non-empty asyncAll result makes both components false, even if some fetches set their
        // flags.
        return false to false
    }
    
    // The first component is true only if every part ended up loaded.
    return (userFontsLoaded.element && companyFontsLoaded.element && supportedFontsLoaded.element) to alreadyLoaded
}
