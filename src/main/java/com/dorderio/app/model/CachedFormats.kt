package com.dorderio.app.model

import com.dorderio.app.utilities.getActiveCompanyId

/**
 * The formats stored on this device for [companyId] (the formats of its sections, the default
 * sections' included); empty until they have been fetched.
 */
fun FormatsRepository.cachedFormats(companyId: String = getActiveCompanyId()): List<LayoutFormat> =
    (getDefaultFormatSections() + readFormatsSections(companyId)).distinct().flatMap { section ->
        if (section is LayoutFormat) listOf(section) else section.formats
    }
