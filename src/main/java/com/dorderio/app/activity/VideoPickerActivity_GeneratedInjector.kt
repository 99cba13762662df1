package com.dorderio.app.activity

/** Injection of [VideoPickerActivity] (Hilt_VideoPickerActivity); it has no injected fields. */
interface VideoPickerActivity_GeneratedInjector {
    fun injectVideoPickerActivity()
}
