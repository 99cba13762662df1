package com.dorderio.app.utilities

import android.content.Context

/**
 * The file name a conversion's status URL points at: its last path segment without the query,
 * e.g. "mergepdfs-42.json" - the key the conversion's data is stored and loaded under
 * ([loadConversionData], [handleConversion]).
 */
fun String.urlToFileName(): String = substringBefore('?').substringAfterLast('/')

/** Opens the result of a finished conversion (downloads it, see [handleConversion]); false when its data is gone. */
suspend fun openConversion(context: Context, dataUrl: String): Boolean = context.handleConversion(dataUrl)
