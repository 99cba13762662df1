package com.dorderio.core.base

import java.util.Locale

/** Names screens for tracking and logs. */
object ScreenTracking {
    /** The screen's name in title case: USER_PROJECTS gives "User Projects". */
    fun nameOf(screen: PagerScreen): String =
        screen.name.split('_').filter { it.isNotEmpty() }.joinToString(" ") { word ->
            word.lowercase(Locale.US).replaceFirstChar { it.titlecase(Locale.US) }
        }
}
