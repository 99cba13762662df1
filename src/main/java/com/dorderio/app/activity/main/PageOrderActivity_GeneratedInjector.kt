package com.dorderio.app.activity.main

/** Injection of [PageOrderActivity] (Hilt_PageOrderActivity); it has no injected fields. */
interface PageOrderActivity_GeneratedInjector {
    fun injectPageOrderActivity()
}
