package com.dorderio.app.utilities

import com.dorderio.core.base.putObject
import com.google.gson.reflect.TypeToken

/** The colours the user picked lately, the latest first (stored by [addToRecentColors]). */
val recentColors: List<Int> get() = getRecentColors()

/** Puts [color] first among the recent colours, once. */
fun addToRecentColors(color: Int) {
    val colors = listOf(color) + getRecentColors().filter { it != color }
    getUserPreferences().putObject("userPrefsKeyRecentColors", colors, object : TypeToken<List<Int>>() {})
}
