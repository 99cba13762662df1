package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.core.util.Logger2

/**
 * Posted when a signed-out user's environment override is dropped (the setup is back on the live
 * one): the server address and connections follow, and the reset is logged at [logPriority].
 * GUESS: the live address is the one setEnvironmentOverride names "live".
 */
class EnvironmentResetRunnable(private val context: Context, private val logPriority: Int) : Runnable {
    override fun run() {
        Logger2.log(logPriority, "Environment override cleared")
        context.setEnvironmentOverride("https://app.example/", false)
    }
}

/**
 * After a log out the signed-out user's in-memory state goes too: when [signedOut], the pending
 * after-sign-in callback of that user is dropped (GUESS). Logged at [logPriority].
 */
fun resetAppState(logPriority: Int, context: Context, signedOut: Boolean) {
    Logger2.log(logPriority, "App state reset for ${context::class.java.simpleName}")

    if (signedOut)
        Dorderio.activityCallback = null
}
