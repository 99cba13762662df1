package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext
import java.util.concurrent.ConcurrentHashMap

/*
 * The cached brand kit lists and maps of a context (the user's or the workspace's), in the call
 * form (getBrandKitPalettes(context), context.getBrandKitPalettes()). They read the same caches as
 * the properties in CacheKt.
 */

fun getBrandKitPalettes(context: BrandKitContext) = context.brandKitPalettes

@JvmName("getBrandKitPalettesExt")
fun BrandKitContext.getBrandKitPalettes() = brandKitPalettes

fun getBrandKitContents(context: BrandKitContext) = context.brandKitContents

/** The brand kit assets of [context] grouped by key (its section map). */
fun getBrandKitAssets(context: BrandKitContext) = context.brandKitSectionMap

fun getBrandKitFonts(context: BrandKitContext) = context.brandKitFonts

fun getBrandKitList(context: BrandKitContext) = context.brandKitList

@JvmName("getBrandKitListExt")
fun BrandKitContext.getBrandKitList() = brandKitList

/**
 * Brand kit items of one kind by folder id (0 = the root folder) in the library of [context], kept
 * in Cache.brandKitCache (so clearCaches drops them with the other brand kit caches).
 */
@Suppress("UNCHECKED_CAST")
private fun <T> folderMap(kind: String, context: BrandKitContext): ConcurrentHashMap<Long, MutableList<T>> =
    Cache.brandKitCache.getOrPut("folders_${kind}_" + if (context.isCompany) "company" else "user") {
        ConcurrentHashMap<Long, MutableList<T>>()
    } as ConcurrentHashMap<Long, MutableList<T>>

/** The folders (with their contents) in each folder. */
fun getBrandKitContentMap(context: BrandKitContext) = folderMap<BrandKitAsset>("contents", context)

/** The folder lists shown in each folder. */
fun getBrandKitLookupMap(context: BrandKitContext) = folderMap<BrandKitFolder>("folders", context)

fun getBrandKitLogoMap(context: BrandKitContext) = folderMap<BrandKitLogo>("logos", context)

fun getBrandKitIconMap(context: BrandKitContext) = folderMap<BrandKitIcon>("icons", context)

fun getBrandKitImageMap(context: BrandKitContext) = folderMap<BrandKitImage>("images", context)

fun getBrandKitVideoMap(context: BrandKitContext) = folderMap<BrandKitFile>("videos", context)

fun getBrandKitTextMap(context: BrandKitContext) = folderMap<BrandKitText>("texts", context)

fun getBrandKitPaletteMap(context: BrandKitContext) = context.brandKitPaletteMap

fun getBrandKitColorLookup(context: BrandKitContext) = context.brandKitColorLookup

fun getBrandKitSectionMap(context: BrandKitContext) = context.brandKitSectionMap

/** The font families of the brand kit of [context] (BrandKitContext.getFontItems), null until loaded */
fun cachedFonts(context: BrandKitContext) = context.brandKitSections

/** The font families of the brand kit of [context] ([cachedFonts]), null until loaded */
fun brandKitFontFamilies(context: BrandKitContext): List<FontFamily>? = context.brandKitSections

/** The brand kit colours of [context] that belong to no palette (a new one is added at the front). */
fun colorsCache(context: BrandKitContext) = context.brandKitList
