package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.launchOnMain
import kotlinx.coroutines.CoroutineScope

/*
 * Reading the account again from the server after the user changed something in it (account
 * setup, email validation). Callbacks run on the main thread.
 */

/** The activity's scope, or the app's when there is no activity any more. */
private fun Activity?.refreshScope(): CoroutineScope = this?.let { getLifecycleScope(it) } ?: Dorderio.appScope

/**
 * Reads the user's profile again: in a company the user's membership there (which carries the
 * workspace's view of the user), else the user's details. [callback] gets whether that worked.
 */
fun Activity?.refreshUserProfile(callback: ((Boolean) -> Unit)?) {
    launchOnMain(refreshScope()) {
        val response =
            if (isInCompanyFlow) Dorderio.userRepository.fetchUserDetails(activeCompanyIdLong, refresh = true)
            else Dorderio.userRepository.refreshUser()
        callback?.invoke(response is UserDetailsResponse.Success)
    }
}

/** Reads the user's account details again (see UserRepository.refreshUser). */
fun refreshAccount(activity: Activity?, callback: ((Boolean) -> Unit)?) {
    launchOnMain(activity.refreshScope()) {
        val success = Dorderio.userRepository.refreshUser() is UserDetailsResponse.Success
        callback?.invoke(success)
    }
}

/**
 * Reads the account's credit balance again (rewards such as the email validation's are paid as
 * credits); [callback] gets the balance, or null when it could not be read.
 */
fun refreshAccountDetails(activity: Activity?, callback: ((Int?) -> Unit)?) = fetchCredit(activity, callback)
