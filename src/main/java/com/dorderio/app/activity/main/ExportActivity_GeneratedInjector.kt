package com.dorderio.app.activity.main

/** Sets the injected fields of a [ExportActivity] (Hilt_ExportActivity). */
interface ExportActivity_GeneratedInjector {
    fun injectExportActivity(activity: ExportActivity)
}
