package com.dorderio.app.fragments.create

import com.dorderio.app.model.PaperSizeSpec
import com.dorderio.app.model.TemplateCollection

/**
 * Adds a format of the user's own from a collection's tab ("argTemplatesCollection" = the
 * collection's ordinal): printables are sized in print units, social media posts in pixels.
 */
class AddFormat : CustomFormat() {

    override val screenName: String get() = "Add Format"

    private val collection: TemplateCollection?
        get() = arguments?.getInt("argTemplatesCollection", -1)?.let { TemplateCollection.values().getOrNull(it) }

    override fun isOffered(spec: PaperSizeSpec): Boolean = when (collection) {
        TemplateCollection.PRINTABLES -> !spec.unit.equals("px", true)
        TemplateCollection.SOCIAL_MEDIA -> spec.unit.equals("px", true)
        else -> true
    }
}
