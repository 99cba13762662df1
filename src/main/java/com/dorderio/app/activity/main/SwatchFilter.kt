/*
 * Keeps only the palette swatches whose RGB value appears in the extracted colors list.
 */
package com.dorderio.app.activity.main

import androidx.palette.graphics.Palette

internal class SwatchFilter(private val extractedColors: List<Int>) : ((Palette.Swatch) -> Boolean) {
    override fun invoke(swatch: Palette.Swatch) = swatch.rgb in extractedColors
}
