package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext

/*
 * The cached brand kit lists and maps of a context (the user's or the workspace's), in the call
 * form (getBrandKitPalettes(context), context.getBrandKitPalettes()). They read the same caches as
 * the properties in CacheKt.
 */

fun getBrandKitPalettes(context: BrandKitContext) = context.brandKitPalettes

fun BrandKitContext.getBrandKitPalettes() = brandKitPalettes

fun getBrandKitContents(context: BrandKitContext) = context.brandKitContents

fun getBrandKitFonts(context: BrandKitContext) = context.brandKitFonts

fun getBrandKitList(context: BrandKitContext) = context.brandKitList

fun BrandKitContext.getBrandKitList() = brandKitList

fun getBrandKitContentMap(context: BrandKitContext) = context.brandKitContentMap

fun getBrandKitLookupMap(context: BrandKitContext) = context.brandKitLookupMap

fun getBrandKitPaletteMap(context: BrandKitContext) = context.brandKitPaletteMap

fun getBrandKitColorLookup(context: BrandKitContext) = context.brandKitColorLookup

fun getBrandKitSectionMap(context: BrandKitContext) = context.brandKitSectionMap

/** The font families of the brand kit of [context] (BrandKitContext.getFontItems), null until loaded */
fun cachedFonts(context: BrandKitContext) = context.brandKitSections
