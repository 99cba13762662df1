package com.dorderio.app.activity.main

/** Sets the injected fields of a [SettingsActivity] (Hilt_SettingsActivity). */
interface SettingsActivity_GeneratedInjector {
    fun injectSettingsActivity(activity: SettingsActivity)
}
