package com.dorderio.app.utilities

/** Whether the font style is Bold or heavier (weight 700 and up, see getFontWeight). */
fun isBoldStyle(style: String): Boolean = getFontWeight(style) >= 700
