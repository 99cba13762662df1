package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.app.Dorderio
import com.dorderio.presentations.R

/**
 * The template collections the home screen opens (a tab's ordinal travels as
 * "argTemplatesCollection"). A collection either lists the keys of its format categories in the
 * launch data ("template_collections" -> its lower-case name) or is filtered by category kind.
 */
enum class TemplateCollection(@StringRes val titleId: Int, private val enabled: () -> Boolean) {
    ALL(R.string.templates, TemplateCollectionAlwaysTrue),
    PRINTABLES(R.string.printables, TemplateCollectionAlwaysTrue),
    SOCIAL_MEDIA(R.string.campaignmenusocial_posts, TemplateCollectionAlwaysTrue),
    BUSINESS(R.string.business, TemplateCollectionAlwaysTrue),
    MARKETING(R.string.marketing, TemplateCollectionAlwaysTrue),
    AUTOMATED(R.string.automatic, TemplateCollectionHasAutomatedFormats),
    TOOLS(R.string.s_tools, TemplateCollectionAlwaysTrue);

    /** Keys of the format categories (or formats) in this collection, null when it has no such list */
    val formatKeys: List<String>?
        get() = Dorderio.launchData?.optJSONObject("template_collections")?.optJSONArray(name.lowercase())?.let { keys ->
            (0 until keys.length()).mapNotNull { keys.optString(it).takeIf { key -> key.isNotEmpty() } }
        }

    fun isEnabled(): Boolean = enabled()
}
