/*
 * Turns one group ID from the settings JSON into a TemplateSection, so an instance can serve
 * wherever a (String) -> TemplateSection mapping is expected. The group's own JSON object supplies
 * the order, label, subtitle and per-asset-type labels, with defaultSubtitle as the last subtitle
 * fallback. Building the child sections is left to TemplateSection.create, which also receives the
 * whole settings object.
 */
package com.dorderio.app.model

import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.capitalize
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.presentations.R
import org.json.JSONObject

internal class FormCustomGroupsBuilder(
    private val groupsSettings: JSONObject,
    /**
     * Placeholders keyed by group ID.
     */
    private val groupedPlaceholders: Map<String, List<Placeholder>>,
    private val defaultSubtitle: String?
) : (String) -> TemplateSection {
    override fun invoke(group: String): TemplateSection {
        // Any ID that matches no predefined type, ignoring case, becomes CUSTOM.
        val groupType = TemplatePlaceholdersGroupType.fromId(group)
        val groupSettings = groupsSettings.optJSONObject(group)
        val sectionGroupOrderForGroup = groupSettings?.optJSONObject("section_order")
        val labels =
            TemplateAssetType.values().asIterable().filter { !it.isUtilityType }.associateWith {
                // The flat "<type>_label" key wins over the nested "sections"/<type>/"label"; a
                // type with neither maps to null.
                groupSettings?.optStringNull(it.idLowercase + "_label") ?:
                    groupSettings?.optJSONObject("sections")?.optJSONObject(it.idLowercase)?.optStringNull("label")
            }

        // A missing group object gives order 0, as does org.json's optInt for an absent key;
        // placeholders are looked up by the raw ID, then by its lower-cased and capitalized form,
        // else an empty list.
        return TemplateSection(
            id = groupType,
            apiId = group,
            order = groupSettings?.optInt("order") ?: 0,
            label = groupSettings?.optStringNull("label").let {
                // Only a media group whose label equals "Image" exactly (case-sensitive, unlike
                // fromId) gets the localized images string.
                if (groupType == TemplatePlaceholdersGroupType.MEDIA && it == TemplatePlaceholdersGroupType.MEDIA.id)
                    getTextResource(R.string.images)
                else
                    it
            },
            subtitle = groupSettings?.optStringNull("main_label")
                ?: groupSettings?.optJSONObject("sections")?.optJSONObject("main")?.optStringNull("label")
                ?: defaultSubtitle,
            sections = TemplateSection.create(
                groupedPlaceholders[group] ?: groupedPlaceholders[group.toLowerCaseUS().capitalize()] ?: listOf(),
                sectionGroupOrderForGroup,
                labels,
                groupsSettings
            )
        )
    }
}
