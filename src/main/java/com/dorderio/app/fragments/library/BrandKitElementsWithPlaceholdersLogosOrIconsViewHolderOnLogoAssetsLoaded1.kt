/*
 * Fills in the default logo cache and the custom brand kit logo map when either has no entry under
 * key 0, then binds the given assets to the view holder. A missing cache is fetched only while the
 * user is signed in. Each fetch runs as its own async job on the IO dispatcher in the caller's
 * scope, so both can run at once. All jobs are awaited before binding, and an error is shown
 * afterwards if any job reports false.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.defaultLogosCache
import com.dorderio.app.model.getBrandKitLogoMap
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.core.util.ioDispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Loads whatever logo caches are still missing in parallel, then binds the assets.
 */
internal class BrandKitElementsWithPlaceholdersLogosOrIconsViewHolderOnLogoAssetsLoaded1(
    private val fragment: BrandKitElementsWithPlaceholders<*>,
    private val rvHolder: BrandKitElementsWithPlaceholders<*>.LogosOrIconsViewHolder,
    private val assets: Map<Long, MutableList<BrandKitAsset>>
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A signed-out user counts as loaded, so no fetch starts and binding happens at once.
        val defaultsLoaded = defaultLogosCache(fragment.brandKitContext)[0L] != null || !isSignedIn()
        val customsLoaded = getBrandKitLogoMap(fragment.brandKitContext)[0L] != null || !isSignedIn()
        val logosLimit = 100
        // Asks for the first page: with a limit of 100 the offset is 0 * 100 = 0, giving
        // "?limit=100&first=0".
        val logosEndpoint = "${
            BrandKitAssetType.LOGO.buildEndpoint(fragment.brandKitContext.isCompany)
        }?limit=$logosLimit&first=${0 * logosLimit}"

        val jobs = ArrayList<Deferred<Boolean>>()
        if (!defaultsLoaded)
            jobs.add(scope.async(ioDispatcher) {
                BrandKitElementsWithPlaceholdersLogosOrIconsViewHolderOnLogoAssetsLoadedDefaults(fragment)()
            })
        if (!customsLoaded)
            jobs.add(scope.async(ioDispatcher) {
                BrandKitElementsWithPlaceholdersLogosOrIconsViewHolderOnLogoAssetsLoaded2(fragment, logosEndpoint, logosLimit)()
            })

        // With no jobs this is an empty list, so nothing counts as failed; a job that throws makes
        // awaitAll throw instead.
        val someFailed = jobs.awaitAll().contains(false)

        // Binds even after a failed load, so whatever is already cached is still shown.
        rvHolder.bindAssets(assets)

        if (someFailed)
            fragment.showError(false)
    }
}
