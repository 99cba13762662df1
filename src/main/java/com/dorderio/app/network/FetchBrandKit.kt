package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Loads every asset list of the brand kit [brandKitContext] names, the company's one with
 * [useCompany], the user's one otherwise, into the brand kit caches (one request per asset type,
 * run together). Returns whether every list loaded, and the types that failed. Without a
 * [context] nothing is fetched.
 */
suspend fun Repository.fetchBrandKit(
    brandKitContext: BrandKitContext,
    context: Context?,
    useCompany: Boolean = brandKitContext.isCompany
): Pair<Boolean, List<BrandKitAssetType>> {
    val types = BrandKitAssetType.values().toList()
    context ?: return false to types
    val kit = brandKitContext.toVariant(useCompany)
    val failed = coroutineScope {
        types.map { type -> async { type.takeUnless { fetchAssetsWithoutPagination(kit, type, context).success } } }
            .awaitAll()
            .filterNotNull()
    }
    return failed.isEmpty() to failed
}
