package com.dorderio.app.model

import org.json.JSONObject

/**
 * One page of a template automation: the [placeholders] of one group, shown under [title] with the
 * group's [description] below it (none for the default sections).
 * [presetType] decides which screen shows the group and which asset types it accepts.
 */
class TemplatePlaceholderSection(
    val title: String?,
    val presetType: TemplatePlaceholdersGroupType,
    var placeholders: List<Placeholder> = listOf(),
    val description: String? = null
) {
    val entries: List<Placeholder> get() = placeholders

    /** The filled values by placeholder key. */
    val values: Map<String, String?> get() = placeholders.associate { it.config.key to it.value }

    companion object {
        /** The type a placeholder without a group goes to: text, media, or style for the rest. */
        private fun Placeholder.defaultGroupType() = when (config.assetType) {
            TemplateAssetType.TEXT -> TemplatePlaceholdersGroupType.TEXT
            TemplateAssetType.IMAGE -> TemplatePlaceholdersGroupType.MEDIA
            else -> TemplatePlaceholdersGroupType.STYLE
        }

        /** The sections used when the configuration names no groups. */
        fun defaultSections(): List<TemplatePlaceholderSection> =
            listOf(TemplatePlaceholdersGroupType.TEXT, TemplatePlaceholdersGroupType.MEDIA, TemplatePlaceholdersGroupType.STYLE)
                .map { TemplatePlaceholderSection(it.id, it) }

        fun copySection(placeholders: List<Placeholder>): List<Placeholder> = ArrayList(placeholders)

        /**
         * One section per entry of [groups] (group id to an object with its "label" and
         * "description"), in their
         * order, holding the placeholders of that group sorted by their order; placeholders of no
         * known group go to the default section of their asset type.
         */
        fun parseSections(groups: JSONObject?, placeholders: Sequence<Placeholder>): List<TemplatePlaceholderSection> {
            val all = placeholders.toList()
            val groupIds = groups?.keys()?.asSequence()?.toList() ?: listOf()

            val sections = groupIds.map { groupId ->
                TemplatePlaceholderSection(
                    groups?.optJSONObject(groupId)?.optString("label")?.takeIf { it.isNotEmpty() } ?: groupId,
                    TemplatePlaceholdersGroupType.fromId(groupId),
                    all.filter { it.config.groupId == groupId }.sortedBy { it.config.order },
                    groups?.optJSONObject(groupId)?.optString("description")?.takeIf { it.isNotEmpty() }
                )
            }

            val ungrouped = all.filter { it.config.groupId == null || it.config.groupId !in groupIds }

            return sections + defaultSections().map { section ->
                section.placeholders = ungrouped.filter { it.defaultGroupType() == section.presetType }.sortedBy { it.config.order }
                section
            }
        }
    }
}
