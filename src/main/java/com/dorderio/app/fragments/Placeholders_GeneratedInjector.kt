package com.dorderio.app.fragments

/** Sets the injected fields of a [Placeholders] (Hilt_Placeholders). */
interface Placeholders_GeneratedInjector {
    fun injectPlaceholders(fragment: Placeholders)
}
