/*
 * Predicate that keeps only format categories whose id is CUSTOM_FORMATS.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.FormatCategory

private val rawCacheFilter: (FormatCategory) -> Boolean = { it.id == "CUSTOM_FORMATS" }
