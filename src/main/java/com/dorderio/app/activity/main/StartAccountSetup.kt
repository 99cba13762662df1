package com.dorderio.app.activity.main

import com.dorderio.app.activity.AccountSetupActivity
import intents.IntentBuilder

/**
 * Starts the account setup for a result, skipping its welcome screen.
 */
fun MainActivity.startAccountSetup() {
    // The setup result comes back under request code 7003.
    IntentBuilder.startActivityForResult(this, AccountSetupActivity::class.java, 7003, "argSkipWelcome" to true)
}
