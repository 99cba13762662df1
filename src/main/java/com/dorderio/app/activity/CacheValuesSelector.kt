package com.dorderio.app.activity

import com.dorderio.app.model.TemplateSection2

/**
 * Selects a section's values, possibly null, for use as a cache comparison key.
 */
private object CacheValuesSelector : (TemplateSection2) -> Any? {
    override fun invoke(section: TemplateSection2): Any? = section.values
}
