/*
 * Decides whether a font family variant in a given style is used by the project. It matches first
 * by numeric id, and otherwise by family name plus the weight and italic flag read from the style
 * name.
 */
package com.dorderio.app.network

import com.dorderio.app.model.FontFamily
import com.dorderio.app.utilities.FontReference
import com.dorderio.app.model.FontFamily.Companion.isItalicStyleName as isItalicStyle
import com.dorderio.app.model.FontFamily.Companion.weightOfStyleName as weightFromStyle

private class FontUsageMatcher(
    private val usedFonts: Map<String, @JvmSuppressWildcards MutableSet<FontReference>>,
    private val usedFontsById: Map<Long, @JvmSuppressWildcards MutableSet<FontReference>>
) : (Triple<FontFamily, String, *>) -> Boolean {

    override fun invoke(data: Triple<FontFamily, String, *>): Boolean {
        val variant = data.first
        val script = data.second

        // A null id counts as not referenced by id, so the check falls through to the name match.
        val templatedFontWeight = variant.id?.toLong()?.let { usedFontsById.containsKey(it) } ?: false

        return if (templatedFontWeight) {
            true
        } else {
            // getValue throws if the family name has no entry, so every variant name that reaches
            // this line must be a key of usedFonts.
            val used = usedFonts.getValue(variant.name)

            val weight = weightFromStyle(script)
            val isItalic = isItalicStyle(script)

            // A reference without an explicit weight takes the weight of the variant's 400-weight
            // URL in its own italic setting. In either case, both weight and italic must match.
            used.any { font ->
                weight == font.weight ?: weightFromStyle(variant.variantUrl(400, font.italic)) &&
                        isItalic == font.italic
            }
        }
    }
}
