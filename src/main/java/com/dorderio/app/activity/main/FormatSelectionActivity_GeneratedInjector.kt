package com.dorderio.app.activity.main

/** Sets the injected fields of a [FormatSelectionActivity] (Hilt_FormatSelectionActivity). */
interface FormatSelectionActivity_GeneratedInjector {
    fun injectFormatSelectionActivity(activity: FormatSelectionActivity)
}
