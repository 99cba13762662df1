/*
 * Enumerates the predefined placeholder groups plus a CUSTOM catch-all, each with the asset types
 * it may hold and the screen that edits it. fromId maps a settings key to an entry by a
 * case-insensitive match on id.
 */
package com.dorderio.app.model

import com.dorderio.app.Screen

enum class TemplatePlaceholdersGroupType(
    /**
     * One of the pre-determined group labels, or null for custom groups.
     */
    val id: String? = null,
    /**
     * Permitted [TemplateAssetType]s for this group type.
     */
    val permittedAssetTypes: Set<TemplateAssetType>,
    val screen: Screen = Screen.TEMPLATE_PLACEHOLDER_FILLER
) {

    TEXT("Text",                        setOf(TemplateAssetType.TEXT)),

    MEDIA("Image",                      setOf(TemplateAssetType.IMAGE, TemplateAssetType.LOGO, TemplateAssetType.ICON)),

    STYLE("Style",                      setOf(TemplateAssetType.TEXT, TemplateAssetType.IMAGE, TemplateAssetType.LOGO, TemplateAssetType.ICON, TemplateAssetType.COLOR)),

    /**
     * MLS permits no asset types and is the only entry that opens a different screen.
     */
    MLS("Listing Search",               setOf(), screen = Screen.MLS),

    CUSTOM(null,                        setOf(TemplateAssetType.TEXT, TemplateAssetType.IMAGE, TemplateAssetType.LOGO, TemplateAssetType.ICON, TemplateAssetType.COLOR));

    companion object {
        /**
         * CUSTOM's null id never equals a string, so CUSTOM is reached only through the fallback.
         */
        fun fromId(id: String) = values().firstOrNull { it.id.equals(id, true) } ?: CUSTOM
    }

}
