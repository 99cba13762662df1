/*
 * Sorts palette swatches by population, largest first. Because b is compared to a, populations 10
 * and 50 put 50 ahead.
 */
package com.dorderio.app.activity.main

import androidx.palette.graphics.Palette

class SwatchPopulationComparator: Comparator<Palette.Swatch> {
    override fun compare(a: Palette.Swatch, b: Palette.Swatch) = b.population compareTo a.population
}
