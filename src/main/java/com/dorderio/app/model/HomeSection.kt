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
            campaignId != null && it.id == campaignId.toString()
        }
    }

    fun findFormat(category: FormatCategory?): LayoutFormat? {
        // Without a format id there is nothing to match, so the category is not scanned.
        if (formatId == null)
            return null

        return category?.formats?.firstOrNull { it.id == formatId.toString() }
    }

    /** Set while the section's templates are being fetched; not part of the saved section. */
    @Transient
    var isLoading = false

    /** The format category (campaign) this section shows, resolved on first read; null when it names none. */
    val formatCategory: Lazy<FormatCategory?>
        get() = lazyOf(campaign)

    /** Key of the section's campaign: what the formats screen opens as its "item". */
    val key: String?
        get() = campaign?.key ?: campaignIdString

    /** What "see all" hands to the formats screen. */
    val item: String?
        get() = key

    /** The section's own label, else its campaign's name. */
    val title: String?
        get() = label ?: campaign?.name

    /** The format the section opens directly, when it names one (looked up in [category]). */
    fun defaultFormat(category: FormatCategory? = campaign): LayoutFormat? = findFormat(category)
}
