package com.dorderio.app.utilities

import com.dorderio.app.model.FormatCategory

/*
 * Steps the formats repository runs on the format sections (categories) it fetched or read from
 * its cache, and whether the company's lists include the app's own default ("dorderio") ones.
 */

/**
 * The active company's format lists include the app's own (default) formats and endpoint versions:
 * a company workspace that shows the app's library (GUESS: a company restricted to its own content
 * has only its own lists).
 */
val usesDefaultFormats: Boolean get() = isInCompanyFlow && !isRestrictedLibrary

/** See [usesDefaultFormats]: the default company's endpoint versions are read after the company's own. */
fun usesDefaultCompanyEndpoints(): Boolean = usesDefaultFormats

/**
 * Makes the sections ready for the screens: each format carries the description of the section
 * it is listed under (GUESS: the grouping step the fetch also does for its campaigns).
 */
fun prepareSections(sections: List<FormatCategory>) {
    sections.forEach { section ->
        section.formats.forEach { format ->
            if (format.categoryDescription == null)
                format.categoryDescription = section.description
        }
    }
}

/**
 * Links each format to the section it is listed in: a format without a category id gets its
 * section's id ([parentId] for a section without its own id, "" at the top), and locked
 * sub-categories are linked in the same way. Returns [sections] (GUESS).
 */
fun linkFormatSections(parentId: String, sections: List<FormatCategory>): List<FormatCategory> {
    sections.forEach { section ->
        val id = section.id.ifEmpty { parentId }
        section.formats.forEach { format ->
            if (format.categoryId == null)
                format.categoryId = id
        }
        section.lockedSubCategory?.let { linkFormatSections(id, listOf(it)) }
    }
    return sections
}

