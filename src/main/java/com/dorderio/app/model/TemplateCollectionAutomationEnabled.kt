/*
 * Function reference to FormatCategory::isAutomationEnabled, usable as a category filter.
 */
package com.dorderio.app.model

val TemplateCollectionAutomationEnabled: (FormatCategory) -> Boolean = FormatCategory::isAutomationEnabled
