package com.dorderio.app.activity.main

import com.dorderio.app.activity.AccountSetupActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Starts the account setup for a result, skipping its welcome screen.
 */
fun MainActivity.startAccountSetup() {
    // The setup result comes back under request code 7003.
    AnkoInternals.internalStartActivityForResult(this, AccountSetupActivity::class.java, 7003, "argSkipWelcome" to true)
}
