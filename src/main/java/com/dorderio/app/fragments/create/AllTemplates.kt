/*
 * Controls which sections the all-templates screen shows, based on the preselected template
 * collection, the automated flow, the micro app and the company flow. Format-category sections are
 * filtered by the collection's format keys when it has them, otherwise by its printable, social or
 * automated flag.
 */
package com.dorderio.app.fragments.create

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.Screen
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.microApp

@StabilityInferred(parameters = 0)
class AllTemplates : TemplatesOverview() {
    override val screen = Screen.ALL_TEMPLATES

    /**
     * Computed once on first use and then kept. With a preselected collection, it is true only for
     * social media, business or marketing while AUTOMATED is enabled.
     */
    private val showAutomatedCollections by lazy {
        if (preselectedCollection != null) {
            sequenceOf(TemplateCollection.SOCIAL_MEDIA, TemplateCollection.BUSINESS, TemplateCollection.MARKETING)
                .contains(preselectedCollection) && TemplateCollection.AUTOMATED.isEnabled()
        } else automatedFlow || microApp == MicroApp.SOMP
    }

    override fun isSectionVisible(formatCategory: FormatCategory): Boolean {
        // With format keys, a category shows if its own name or any of its formats' names is
        // listed. For example, keys [A] keep a category B that holds a format A.
        if (preselectedCollection?.formatKeys == null) {
            if (preselectedCollection != null) { // Printable, social media or automated collection category
                return when (preselectedCollection) {
                    TemplateCollection.PRINTABLES -> formatCategory.isPrintable
                    TemplateCollection.SOCIAL_MEDIA -> formatCategory.isSocial
                    TemplateCollection.AUTOMATED -> formatCategory.isAutomated
                    else -> true
                }
            }
            return true
        } else if (preselectedCollection!!.formatKeys!!.contains(formatCategory.name) ||
            formatCategory.formats.any { preselectedCollection!!.formatKeys!!.contains(it.name) }
        )
            return true

        return false
    }

    override fun isSectionTypeVisible(type: HomeSectionType): Boolean =
        when (type) {
            HomeSectionType.TEMPLATES -> true
            HomeSectionType.AUTOMATED -> !isInCompanyFlow && showAutomatedCollections
            HomeSectionType.TOOLS,
            HomeSectionType.GET_STARTED,
            HomeSectionType.APPS,
            HomeSectionType.COLLECTIONS -> false
        }

    override fun onQueryTextSubmit(query: String): Boolean = false
}
