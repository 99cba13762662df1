/*
 * Acts as a callback that receives each candidate format with its section and writes the chosen
 * pair into the two shared Ref holders, which the caller reads afterwards.
 */
package com.dorderio.app.model

import com.dorderio.app.model.FormatFinder
import com.dorderio.app.model.LayoutFormat
import kotlin.jvm.internal.Ref

/**
 * Wraps [onFormatMatch] as a (lambda) function.
 */

class ProjectPageFormatMatcher(
        val finder: FormatFinder,
        val projectFormat: String?,
        val matchingFormat: Ref.ObjectRef<LayoutFormat?>,
        val pdf: Boolean,
        val onlyBySize: Boolean,
        val onlyById: Boolean,
        val approximateSize: Boolean,
        val formatSection: Ref.ObjectRef<LayoutFormat?>
) : (LayoutFormat, LayoutFormat?) -> Unit {

    fun onFormatMatch(
            format: LayoutFormat,
            formatSection: LayoutFormat?
    ) {
        // A format equal to projectFormat by name or by id text replaces any earlier pick, and
        // otherwise only the first category match is kept; if A matches by category and then B by
        // name, the result is B.
        if ((projectFormat != null && (format.name == projectFormat || format.id.toString() == projectFormat) && finder.matchesCategory(format, pdf, onlyBySize, onlyById, true)) ||
                (matchingFormat.element == null && finder.matchesCategory(format, pdf, onlyBySize, onlyById, approximateSize))
        ) {
            // The this. prefix is needed because the parameter shadows the field.
            this.formatSection.element = formatSection
            matchingFormat.element = format
        }
    }

    override fun invoke(p1: LayoutFormat, p2: LayoutFormat?) {

        onFormatMatch(p1, p2)

    }
}
