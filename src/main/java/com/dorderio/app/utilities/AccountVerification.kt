package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.launchOnMain

/**
 * Checks the account before a limited action is tried again: a signed-in user's account is read
 * again from the server, so that what it allows (free downloads ...) is current. [callback] gets
 * true when the user is signed in and the account was read, false for a user without an account
 * or when reading it failed; it runs on the main thread.
 */
fun verifyUser(activity: Activity?, callback: (alreadyLoggedIn: Boolean) -> Unit) {
    if (!isUserLoggedIn()) {
        callback(false)
        return
    }

    launchOnMain(activity?.let { getLifecycleScope(it) } ?: Dorderio.appScope) {
        callback(Dorderio.userRepository.refreshUser() is UserDetailsResponse.Success)
    }
}

/**
 * Runs [action] for a user with an account: at once with [activity] when the user is signed in,
 * otherwise after the sign-up the guest is taken to (see signUpRedirect), with the activity the
 * sign-in returns to.
 */
fun loginThen(activity: Activity, action: (Activity) -> Unit) {
    if (isUserLoggedIn())
        action(activity)
    else
        activity.signUpRedirect(null, null, action)
}
