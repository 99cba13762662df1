package com.dorderio.app.model

/**
 * Selects the ordinal of a group's type when forming custom groups.
 */
internal object FormCustomGroupsByType : (TemplateSection) -> Int {
    /**
     * Sorts groups in enum declaration order, so TEXT comes before MEDIA, STYLE, MLS and CUSTOM.
     */
    override fun invoke(it: TemplateSection) = it.id.ordinal
}
