package com.dorderio.app.utilities

import android.content.Context

/**
 * The conversion data file a status URL points at: the URL without its query, e.g. ".../mergepdfs-42.json" - the
 * address the conversion's data is loaded from and cached under ([loadConversionData], [handleConversion]). GUESS.
 */
fun String.urlToFileName(): String = substringBefore('?')

/** Opens the result of a finished conversion (downloads it, see [handleConversion]); false when its data is gone. */
suspend fun openConversion(context: Context, dataUrl: String): Boolean = context.handleConversion(dataUrl)
