package com.dorderio.app.model

import com.dorderio.app.model.FontFamily as LayoutFont

/**
 * Matches a font whose name equals [name].
 */
class FontFamilyNameMatcher(val name: String) : (LayoutFont) -> Boolean {

    /**
     * Comparison is exact and case-sensitive.
     */
    override fun invoke(p1: LayoutFont): Boolean {
        return p1.name == name
    }
}
