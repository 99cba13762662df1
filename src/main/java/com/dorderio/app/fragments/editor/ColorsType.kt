package com.dorderio.app.fragments.editor

import android.graphics.Color

/**
 * Where a color in the color pickers comes from. The ordinal is passed around as an argument
 * ("index" extra, Colors' type ordinal), so entries keep their order: NONE and CUSTOM first, then
 * the sources in the order ColorPickerActivity lays out its tabs.
 */
enum class ColorsType {
    NONE,
    CUSTOM,
    USER_ASSETS,
    COMPANY_ASSETS,
    DESIGN,
    EXTRACTED,
    RECENT,
    DEFAULT,
    /** A color from the caller's own list of options ("argOptions"). */
    OPTIONS;

    /** A color from the user's or the workspace's brand kit assets. */
    val assets: Boolean get() = this == USER_ASSETS || this == COMPANY_ASSETS

    companion object {
        /** The fixed palette offered under "more": greys, then the hues light to dark. */
        fun defaultColors(): List<Int> = DEFAULT_COLORS

        private val DEFAULT_COLORS: List<Int> = listOf(
            "#000000", "#434343", "#666666", "#999999", "#CCCCCC", "#EEEEEE", "#FFFFFF",
            "#FFCDD2", "#F44336", "#B71C1C",
            "#F8BBD0", "#E91E63", "#880E4F",
            "#E1BEE7", "#9C27B0", "#4A148C",
            "#C5CAE9", "#3F51B5", "#1A237E",
            "#BBDEFB", "#2196F3", "#0D47A1",
            "#B2EBF2", "#00BCD4", "#006064",
            "#C8E6C9", "#4CAF50", "#1B5E20",
            "#FFF9C4", "#FFEB3B", "#F57F17",
            "#FFE0B2", "#FF9800", "#E65100",
            "#D7CCC8", "#795548", "#3E2723"
        ).map { Color.parseColor(it) }
    }
}
