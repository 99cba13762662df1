/*
 * Predicate that matches only the format category whose id is CUSTOM_FORMATS.
 */
package com.dorderio.app.model

val CUSTOM_FORMATS_FILTER: (FormatCategory) -> Boolean = { it.id == "CUSTOM_FORMATS" }
