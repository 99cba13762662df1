package com.dorderio.app.activity.main

/** Sets the injected fields of a [MainActivity] (Hilt_MainActivity). */
interface MainActivity_GeneratedInjector {
    fun injectMainActivity(activity: MainActivity)
}
