package com.dorderio.app.activity.main

import com.dorderio.core.activity.ToolbarActivity

/**
 * A screen from which a project is made in a chosen format: it tells whether it has already made
 * its project and which activity hosts it.
 */
interface FormatProjectEntry {
    var projectCreated: Boolean

    val hostActivity: ToolbarActivity?
}
