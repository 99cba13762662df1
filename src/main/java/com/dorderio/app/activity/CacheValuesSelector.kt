/*
 * Function object that returns a placeholder section's values, typed only as Any?.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholderSection

private object CacheValuesSelector : (TemplatePlaceholderSection) -> Any? {
    override fun invoke(section: TemplatePlaceholderSection): Any? = section.values
}
