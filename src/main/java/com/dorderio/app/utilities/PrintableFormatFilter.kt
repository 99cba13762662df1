/*
 * Keeps layout formats that are in the repository and standard size, enabled for the category
 * unless showAll, and ranked above 2 unless in the company flow.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat

class PrintableFormatFilter(
    private val showAll: Boolean,
    private val category: FormatCategory,
    private val isCompanyFlow: Boolean
) : (LayoutFormat) -> Boolean {
    override fun invoke(format: LayoutFormat) = format.isInRepository() && format.isStandardSize &&
            (showAll || LayoutFormat.isEnabledFor(format, category, 2)) &&
            (format.rank() > 2 || isCompanyFlow)
}
