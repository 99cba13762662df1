package com.dorderio.core.fragment

/** A screen that filters what it shows by the toolbar search's [searchQuery]. */
interface ScreenWithSearch {
    var searchQuery: String
}
