package com.dorderio.app.network

import com.dorderio.app.model.FontFamily
import com.dorderio.app.utilities.FontReference

/**
 * A filter for [FontFamily]s that have been used directly in a design.
 *
 * @param usedFonts The used fonts by name.
 * @param usedFontsById The used fonts by ID.
 */
internal class FontUsedFilter(
    private val usedFonts: Map<String, Set<FontReference>>,
    private val usedFontsById: Map<Long, Set<FontReference>>
) : (FontFamily) -> Boolean {

    /**
     * An ID match is tried first; a font with no ID, or an ID absent from the map, falls back to
     * matching by name.
     */
    override fun invoke(font: FontFamily) =
        font.id?.toLong()?.let { usedFontsById.containsKey(it) } ?: false || usedFonts.containsKey(font.name)
}
