package com.dorderio.app.model

/**
 * An entry of the template lists: a design template ([Template], [RestrictedTemplate]) or a photo
 * grid ([GridTemplate]). [size] is the size its preview was last shown at.
 */
interface TemplateListEntry {
    /** The template's id; 0 for entries that are no stored template (grids, the blank template) */
    val id: Long get() = 0L

    var size: Size?

    /** The size the entry is designed at, when it states one. */
    fun getBaseSize(): Size?
}
