package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.logException

/**
 * Reports a failure the activity met: [reason] names the kind (e.g. "g_sign_in_auth_unknown_error"),
 * [t] is what was thrown, when known.
 */
fun Activity.reportError(reason: String, t: Throwable?) {
    logException(Exception("$reason in ${javaClass.simpleName}", t))
}

/**
 * Sends the user to sign in again when the session no longer works (the recovery log-in keeps the
 * user's data, see [logOut] with [LogOutFlow.RECOVER]).
 */
fun android.content.Context.launchAuth() = logOut(LogOutFlow.RECOVER)
