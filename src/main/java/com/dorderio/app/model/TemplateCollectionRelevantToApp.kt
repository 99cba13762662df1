/*
 * Function reference to FormatCategory::isRelevantToApp, usable as a category filter.
 */
package com.dorderio.app.model

val TemplateCollectionRelevantToApp: (FormatCategory) -> Boolean = FormatCategory::isRelevantToApp
