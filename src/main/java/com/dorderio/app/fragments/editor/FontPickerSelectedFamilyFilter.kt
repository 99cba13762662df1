/*
 * Filter that keeps only the previously selected family and the picker's default family, matched
 * by exact family name.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.FontFamily

internal class FontPickerSelectedFamilyFilter(
    private val previouslySelectedFontFamilyName: String,
    private val picker: FontPicker
) : (FontFamily) -> Boolean {
    override fun invoke(family: FontFamily) = family.familyName == previouslySelectedFontFamilyName ||
            family.familyName == picker.defaultFamilyName
}
