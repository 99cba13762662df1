package com.dorderio.core.activity

/** Injection of a [ToolbarActivity] (Hilt_ToolbarActivity); it has no injected fields. */
interface ToolbarActivityInjector {
    fun injectToolbarActivity()
}
