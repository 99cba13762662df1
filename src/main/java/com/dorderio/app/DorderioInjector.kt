package com.dorderio.app

/** Sets the injected fields of the application (Hilt_Dorderio). */
interface DorderioInjector {
    fun inject(app: Dorderio)
}
