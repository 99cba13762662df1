/*
 * Builds the click handler for a template section's see-all action. It logs an analytics event,
 * then opens a templates screen for the section's default format, or a formats screen for the
 * section item when there is no default format. The new screen goes into the parent screen's
 * container when a parent exists; otherwise the toolbar activity shows it. Both paths add it to
 * the back stack.
 */
package com.dorderio.app.fragments.create

import androidx.core.os.bundleOf
import com.dorderio.app.Screen
import com.dorderio.app.fragments.template.TemplateSection
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R

/**
 * The Int indexes sections; nothing happens unless that entry has an item and the holder has a
 * bound section.
 */
internal fun TemplatesOverview.seeAllAction(holder: TemplatesOverview.TemplateSectionViewHolder): (Int) -> Unit = {
    val section = sections[it]

    if (section.item != null) {
        val formatSection: TemplateSection? = holder.section

        if (formatSection != null) {
            Analytics.logEventWithData("See all click", mapOf(
                "item" to HomeSectionType.TEMPLATES.nameLowercase,
                "section" to formatSection.sectionName
            ))

            // When there is no toolbar activity, no navigation occurs, although the event has
            // already been logged.
            toolbarActivity?.run {
                // A section with a default format opens its templates, otherwise the section's formats
                val f: ScreenFragment = formatSection.defaultFormat?.let {
                    Screen.TEMPLATES.create().apply {
                        arguments = bundleOf(
                            "argLayoutFormat" to it.toJson(),
                            "argShowTitle" to true
                        )
                    }
                } ?: Screen.FORMATS.create().apply {
                    arguments = bundleOf(
                            "item" to section.item,
                            "argShowTitle" to true
                    )
                }

                // Called after arguments are assigned, so the bundle set above is already in
                // place.
                this@seeAllAction.copyCollectionArg(f)

                this@seeAllAction.parentScreen?.replaceChildScreen(f, R.id.container, addToBackStack = true)
                    ?: showFragment(f, R.id.container, addToBackStack = true)
            }
        }
    }
}
