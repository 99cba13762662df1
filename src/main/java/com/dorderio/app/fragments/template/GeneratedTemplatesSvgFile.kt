/*
 * Picks the SVG file for a template item; both branches need a non-null restrictedItem, or
 * checkNotNull throws.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import java.io.File

/**
 * In the editor, the list position becomes a page index relative to the first RestrictedTemplate.
 * For example, position 5 with the first one at index 2 gives page 3.
 */
suspend fun GeneratedTemplates.svgFile(restrictedItem: RestrictedTemplate?, position: Int) = if (isInEditor)
    checkNotNull(restrictedItem).pageSvgFile(position - items.indexOfFirst { it is RestrictedTemplate })
else
    File(RestrictedTemplate.svgFolder(), "${checkNotNull(restrictedItem).id}.svg")
