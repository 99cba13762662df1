package com.dorderio.app.activity

/** Injection of [PhotoPickerActivity] (Hilt_PhotoPickerActivity); it has no injected fields. */
interface PhotoPickerActivity_GeneratedInjector {
    fun injectPhotoPickerActivity()
}
