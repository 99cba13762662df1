package com.dorderio.app.activity

/** Injection of [AudioPickerActivity] (Hilt_AudioPickerActivity); it has no injected fields. */
interface AudioPickerActivity_GeneratedInjector {
    fun injectAudioPickerActivity()
}
