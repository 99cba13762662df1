/*
 * Fills the in-memory Fonts.fontFamilies from the cached Google fonts file when it is empty.
 * Returns true if fonts were already present or parsed from disk, false otherwise.
 */
package com.dorderio.app.network

import com.dorderio.app.model.GoogleFontFamily
import com.dorderio.app.utilities.Fonts
import com.dorderio.core.util.fromJsonOrNull

suspend fun Repository.fetchLocalGoogleFontsBlock(): Boolean {
    if (Fonts.fontFamilies.isNotEmpty())
        return true

    if (googleFontsFile.exists()) {
        // A missing read or failed parse falls through to false.
        googleFontsFile.read()?.fromJsonOrNull<List<GoogleFontFamily>>(LocalFontListTypeToken(), "")?.let { diskFonts ->
            Fonts.fontFamilies.apply {
                clear()
                addAll(diskFonts)
            }
            return true
        }
    }

    return false
}
