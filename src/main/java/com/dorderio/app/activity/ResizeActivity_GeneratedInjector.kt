package com.dorderio.app.activity

/** Sets the injected fields of a [ResizeActivity] (Hilt_ResizeActivity). */
interface ResizeActivity_GeneratedInjector {
    fun injectResizeActivity(activity: ResizeActivity)
}
