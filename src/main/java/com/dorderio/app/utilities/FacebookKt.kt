/*
 * Wraps Facebook SDK calls for sign-in, logout and Graph responses. Most functions compare the
 * SDK's global application id with the OAuth app id from resources. When they differ, the function
 * swaps in the OAuth id and client token, makes the call, then restores the previous pair so other
 * SDK users keep their configuration. loginWithFbPermissions reuses a valid token, refreshes an
 * expired one and retries, or registers a result listener on the caller's CallbackManager and
 * starts login. That login result reaches the manager through forwardActivityResult and is
 * detached with unregisterFbCallback.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.log
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Serializes facebookSilentSignIn so two coroutines never swap the global ids or poll for a
 * refresh at the same time.
 */
private val signInMutex = Mutex()

/**
 * Returns true only when both collections are non-null and every requested permission except
 * "public_profile" is granted. For example, requesting {"public_profile","email"} with {"email"}
 * granted gives true, and a request of only "public_profile" gives true even against an empty
 * granted list.
 */
fun containsAllPermissions(permissions: Collection<String>?, grantedPermissions: Collection<String>?) =
    permissions != null &&
            grantedPermissions != null &&
            permissions.filter { p -> p != "public_profile" }.let { filtered ->
                filtered.isEmpty() || filtered.all { p -> grantedPermissions.contains(p) }
            }

/**
 * allowAll drives advertiser-id collection and auto-init, and auto event logging only for the
 * matching flavors. Auto-init also stays on whenever a stored "user_email" is non-empty. Errors
 * are logged, but CancellationException is rethrown so coroutine cancellation still propagates.
 */
fun applyDataUsagePolicy(allowAll: Boolean) {
    try {
        FacebookSdk.setDataProcessingOptions(arrayOf("LDU")) // Apply Limited Data Use mode
        if (isDorderioFlavor && !hasMicroAppFlavor || isPdfFlavor)
            FacebookSdk.setAutoLogAppEventsEnabled(allowAll)
        FacebookSdk.setAdvertiserIDCollectionEnabled(allowAll)
        FacebookSdk.setAutoInitEnabled(allowAll || Prefs.getString(Prefs.getPreferences(null), "user_email").isNotEmpty())
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        t.log()
    }
}

/**
 * Returns the token string from a refresh of the current access token, or null when the refresh
 * yields no token or anything throws.
 */
suspend fun facebookSilentSignIn(): String? =
    signInMutex.withLock {
        try {
            val facebookAppId = getTextResource(R.string.facebook_oauth_app_id)
            // The previous id and token are kept here so the finally block can put them back.
            val on = FacebookSdk.getApplicationId()
            val oct = FacebookSdk.getClientToken()

            // The same comparison guards the restore in finally, so a swap is always paired with
            // its restore.
            if (on != facebookAppId) {
                FacebookSdk.setApplicationId(facebookAppId)
                FacebookSdk.setClientToken(getTextResource(R.string.facebook_oauth_client_token))
            }

            try {
                var complete = false
                var token: String? = null

                // The adapter's callback sets token and then complete. The loop below polls every
                // 100 ms until that happens, and delay lets cancellation end the wait while
                // finally still restores the ids.
                AccessToken.refreshCurrentAccessTokenAsync(AccessTokenRefreshAdapter {
                    token = it?.token
                    complete = true
                })

                while (!complete)
                    delay(100)

                token
            } finally {
                if (on != facebookAppId) {
                    FacebookSdk.setApplicationId(on)
                    FacebookSdk.setClientToken(oct)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            t.log()
            null
        }
    }

/**
 * Reads the current token while the OAuth app's ids are in place. Returns null if anything throws.
 */
fun currentAccessToken(): AccessToken? {
    try {
        val facebookAppId = getTextResource(R.string.facebook_oauth_app_id)
        val on = FacebookSdk.getApplicationId()
        val oct = FacebookSdk.getClientToken()

        if (on != facebookAppId) {
            FacebookSdk.setApplicationId(facebookAppId)
            FacebookSdk.setClientToken(getTextResource(R.string.facebook_oauth_client_token))
        }

        try {
            return AccessToken.getCurrentAccessToken()
        } finally {
            if (on != facebookAppId) {
                FacebookSdk.setApplicationId(on)
                FacebookSdk.setClientToken(oct)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t.log()
    }

    return null
}

/**
 * Logs out under the OAuth app's ids and restores the previous ids even if logout throws.
 */
fun logOutOfFacebook() {
    try {
        val facebookAppId = getTextResource(R.string.facebook_oauth_app_id)
        val on = FacebookSdk.getApplicationId()
        val oct = FacebookSdk.getClientToken()

        if (on != facebookAppId) {
            FacebookSdk.setApplicationId(facebookAppId)
            FacebookSdk.setClientToken(getTextResource(R.string.facebook_oauth_client_token))
        }

        try {
            LoginManager.getInstance().logOut()
        } finally {
            if (on != facebookAppId) {
                FacebookSdk.setApplicationId(on)
                FacebookSdk.setClientToken(oct)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t.log()
    }
}

/** Adds [transform] of each object of the response's "data" array to [destination]; objects it maps to null are left out. */
fun <T : Any> GraphResponse.addGraphDataItems(destination: ArrayList<T>, transform: (JSONObject) -> T?): ArrayList<T> {
    // A response with no JSON body or no "data" array leaves destination unchanged.
    val data = jsonObject?.optJSONArray("data") ?: return destination
    for (i in 0 until data.length())
        transform(data.getJSONObject(i))?.let { destination.add(it) }
    return destination
}

/**
 * If the fragment has no activity, nothing happens and Unit is returned. Otherwise the fragment
 * itself is passed to logInWithReadPermissions.
 */
fun Fragment.performWithFbReadPermissions(
    callbacks: CallbackManager,
    permissions: Set<String>,
    callback: (AccessToken?, Collection<String>?) -> Unit
) =
    activity?.loginWithFbPermissions(callbacks, permissions, callback) {
        LoginManager.getInstance().logInWithReadPermissions(this, permissions)
    } ?: Unit

fun Activity.performWithFbReadPermissions(
    callbacks: CallbackManager,
    permissions: Set<String>,
    callback: (AccessToken?, Collection<String>?) -> Unit
) =
    loginWithFbPermissions(callbacks, permissions, callback) {
        LoginManager.getInstance().logInWithReadPermissions(this, permissions)
    }

/**
 * A null manager ignores the result. SDK errors are logged rather than thrown.
 */
fun CallbackManager?.forwardActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (this != null) {
        try {
            onActivityResult(requestCode, resultCode, data)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            t.logCaught()
        }
    }
}

/**
 * on and oct start from the default app resources so the catch block has something to restore if
 * reading the SDK throws.
 */
fun Activity.loginWithFbPermissions(
    callbacks: CallbackManager,
    readPermissions: Collection<String>,
    callback: (AccessToken?, Collection<String>?) -> Unit,
    login: () -> Unit
) {
    val facebookAppId = getString(R.string.facebook_oauth_app_id)
    val facebookClientToken = getString(R.string.facebook_oauth_client_token)
    var useCustomIds = facebookAppId != getString(R.string.facebook_app_id)
    var on: String = getString(R.string.facebook_app_id)
    var oct: String? = getString(R.string.facebook_client_token)

    try {
        on = FacebookSdk.getApplicationId()
        oct = FacebookSdk.getClientToken()

        // Recomputed against the id the SDK actually holds, replacing the resource-based guess
        // above.
        useCustomIds = facebookAppId != on

        // currentIds is non-null only when ids were swapped, and it tells the asynchronous paths
        // what to restore.
        val currentIds = if (!useCustomIds) null else Pair(on, oct)

        if (useCustomIds) {
            FacebookSdk.setApplicationId(facebookAppId)
            FacebookSdk.setClientToken(facebookClientToken)
        }

        val currentAccessToken = AccessToken.getCurrentAccessToken()
        val grantedPermissions = currentAccessToken?.permissions?.filterNotNull()

        // An unexpired token that already covers readPermissions is reported at once and the ids
        // are restored, with no login UI.
        if (currentAccessToken != null && !currentAccessToken.isExpired && containsAllPermissions(readPermissions, grantedPermissions)) {
            callback(currentAccessToken, grantedPermissions)

            if (useCustomIds) {
                FacebookSdk.setApplicationId(on)
                FacebookSdk.setClientToken(oct)
            }

            return
        } else if (currentAccessToken != null && currentAccessToken.isExpired)
            // An expired token is refreshed asynchronously. On success the whole flow runs again
            // and sees the refreshed token. On failure a toast is shown, (null, null) is reported,
            // and the ids are restored in finally.
            AccessToken.refreshCurrentAccessTokenAsync(AccessTokenRefreshAdapter { atw ->
                if (atw != null) {
                    loginWithFbPermissions(callbacks, readPermissions, callback, login)
                } else {
                    try {
                        showToastRes(R.string.can_not_sign_in)
                        callback(null, null)
                    } finally {
                        if (currentIds != null)
                            try {
                                FacebookSdk.setApplicationId(currentIds.first)
                                FacebookSdk.setClientToken(currentIds.second)
                            } catch (t: Throwable) {
                                if (t is CancellationException) throw t
                                t.log()
                            }
                    }
                }
            })
        else {
            // The listener is registered with currentIds before login() runs, so the result
            // arriving through callbacks finds it.
            LoginManager.getInstance().registerCallback(callbacks, DialogDismissListener(
                callback, currentIds, this
            ))

            login()
        }
    } catch (e: Exception) {
        // Only Exception is caught here. It is logged, an error is shown, and the ids are restored
        // if they were swapped.
        e.log()
        showFacebookLoginError()

        if (useCustomIds)
            try {
                FacebookSdk.setApplicationId(on)
                FacebookSdk.setClientToken(oct)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                t.log()
            }
    }
}

/**
 * Returns true when the response has an error, otherwise false. A user-facing message
 * (errorUserMessage, else errorRecoveryMessage) goes through logCaught and is shown as a toast;
 * with no such message the exception goes through log and a generic error is shown.
 */
fun handleGraphError(activity: FragmentActivity?, response: GraphResponse): Boolean {
    if (response.error != null) {
        val userMessage = response.error?.errorUserMessage ?: response.error?.errorRecoveryMessage
        Exception(
            "Facebook Graph API failed: ${response.rawResponse}",
        ).run {
            if (userMessage != null)
                logCaught()
            else
                log()
        }

        if (userMessage != null)
            activity?.showToastMessage(userMessage)
        else
            activity.showGenericError()

        return true
    }

    return false
}

/**
 * Detaches this manager from LoginManager. A null manager is ignored and failures are logged.
 */
fun CallbackManager?.unregisterFbCallback() {
    if (this != null) {
        try {
            LoginManager.getInstance().unregisterCallback(this)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            t.logCaught()
        }
    }
}
