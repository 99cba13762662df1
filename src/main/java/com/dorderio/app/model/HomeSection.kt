package com.dorderio.app.model

import com.dorderio.app.Dorderio

data class HomeSection(val type: HomeSectionType, val label: String? = null,
    val campaignIdString: String? = null,
    val campaignId: Long? = null,
    val formatId: Long? = null
) {
    @Transient
    var dirty = false

    /**
     * Resolved once on first access, so later changes to the format sections are not picked up;
     * null when campaignId is null.
     */
    private val campaign: FormatCategory? by lazy {
        Dorderio.formatsRepository.getCurrentFormatSections().firstOrNull {
            campaignId != null && it.id == campaignId
        }
    }

    fun findFormat(category: FormatCategory?): LayoutFormat? {
        // Without a format id there is nothing to match, so the category is not scanned.
        if (formatId == null)
            return null

        return category?.formats?.firstOrNull { it.id == formatId }
    }

}
