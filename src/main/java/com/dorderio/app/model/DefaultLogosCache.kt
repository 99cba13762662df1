package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext
import java.util.concurrent.ConcurrentHashMap

/**
 * The default logos of the library of [context] by page (0 = the first), kept in
 * Cache.brandKitCache beside the brand kit's own logos (getBrandKitLogoMap), so clearCaches drops
 * them too.
 */
@Suppress("UNCHECKED_CAST")
fun defaultLogosCache(context: BrandKitContext): ConcurrentHashMap<Long, MutableList<BrandKitLogo>> =
    Cache.brandKitCache.getOrPut("folders_default_logos_" + if (context.isCompany) "company" else "user") {
        ConcurrentHashMap<Long, MutableList<BrandKitLogo>>()
    } as ConcurrentHashMap<Long, MutableList<BrandKitLogo>>
