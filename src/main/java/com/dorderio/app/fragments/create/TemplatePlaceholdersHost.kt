package com.dorderio.app.fragments.create

import com.dorderio.app.model.Placeholder

/**
 * The pager that hosts the placeholder pages of a template automation: it owns the placeholder
 * sections (one per page) and the workspace being filled, if any.
 */
interface TemplatePlaceholdersHost {
    /** The workspace the automation fills; empty when it fills a template or a collection. */
    var workspaceId: String

    /** The placeholders of the page at [position]; null when that page has none. */
    fun getPlaceholders(position: Int): List<Placeholder>?
}
