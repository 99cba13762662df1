/*
 * Function object that maps a list entry to its formatId, or to null for entries that are not
 * Templates.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.Template
import com.dorderio.app.model.TemplateListEntry

private object LayoutSizeAspectRatio : (TemplateListEntry) -> String? {
    override fun invoke(p1: TemplateListEntry): String? = (p1 as? Template)?.formatId
}
