package com.dorderio.app.activity

/** Injection of [AccountSetupActivity] (Hilt_AccountSetupActivity); it has no injected fields. */
interface AccountSetupActivity_GeneratedInjector {
    fun injectAccountSetupActivity()
}
