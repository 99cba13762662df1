package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.log
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/** Hands a token refresh's outcome to [callback]: the refreshed token, or null when it failed. */
class AccessTokenRefreshAdapter(private val callback: (AccessToken?) -> Unit) : AccessToken.AccessTokenRefreshCallback {
    override fun OnTokenRefreshed(accessToken: AccessToken?) = callback(accessToken)

    override fun OnTokenRefreshFailed(exception: FacebookException?) {
        exception?.log()
        callback(null)
    }
}

/**
 * Receives the outcome of the Facebook log-in dialog: [callback] gets the token and the granted
 * permissions, or nulls when the user cancelled or the log-in failed (then the log-in error is
 * shown). The app ids swapped for the dialog ([swappedIds], the ids to go back to) are restored
 * either way.
 */
class DialogDismissListener(
    private val callback: (AccessToken?, Collection<String>?) -> Unit,
    private val swappedIds: Pair<String?, String?>?,
    activity: Activity
) : FacebookCallback<LoginResult> {
    private val activityRef = WeakReference(activity)

    override fun onSuccess(result: LoginResult) {
        restoreIds()
        callback(result.accessToken, result.accessToken.permissions.filterNotNull())
    }

    override fun onCancel() {
        restoreIds()
        callback(null, null)
    }

    override fun onError(error: FacebookException) {
        error.log()
        restoreIds()
        activityRef.get()?.showFacebookLoginError()
        callback(null, null)
    }

    private fun restoreIds() {
        val ids = swappedIds ?: return
        try {
            ids.first?.let { FacebookSdk.setApplicationId(it) }
            FacebookSdk.setClientToken(ids.second)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            t.log()
        }
    }
}

/** Tells the user the Facebook log-in did not work. */
fun Activity.showFacebookLoginError() {
    showToastRes(R.string.can_not_sign_in)
}

/**
 * Drops every callback registered on this manager (log in, share and the other Facebook request
 * codes), so no result reaches a screen that is going away.
 */
fun com.facebook.CallbackManager.unregisterAll() {
    val manager = this as? com.facebook.internal.CallbackManagerImpl ?: return
    com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.values().forEach { manager.unregisterCallback(it.toRequestCode()) }
}
