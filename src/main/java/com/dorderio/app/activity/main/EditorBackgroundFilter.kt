package com.dorderio.app.activity.main

import androidx.palette.graphics.Palette

/**
 * Leaves out of the drawn page's palette the editor's own backdrop colour ([backgroundColor]) and the colours
 * already taken from the layers ([colors]), as [ShowColorsFromElements] asks.
 */
internal class EditorBackgroundFilter(private val backgroundColor: Int, private val colors: List<Int>) : Palette.Filter {
    override fun isAllowed(rgb: Int, hsl: FloatArray) = rgb != backgroundColor && rgb !in colors
}
