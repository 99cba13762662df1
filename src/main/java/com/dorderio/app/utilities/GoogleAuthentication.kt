/*
 * Runs Google sign-in for an activity and explains its failures to the user. getSignInClient
 * checks Play services availability, stores that code on the instance and returns a client that
 * asks for an ID token and the e-mail address. signIn starts the sign-in intent with that client.
 * logAndShowError later reads the stored code together with any status code and picks one
 * response: a resolution dialog, a connection toast, a cancellation toast, a report, or an alert
 * offering password reset or e-mail registration. The companion's helpers build clients, sign in
 * silently or sign out without needing an instance.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.showSafely
import android.content.ActivityNotFoundException
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.Event
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.logException
import com.dorderio.core.util.logCancel
import com.dorderio.core.util.logAt
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.alertMessage
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toKey
import com.dorderio.core.util.toast
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.dorderio.core.base.Config
import com.dorderio.core.base.formatStringResource
import com.dorderio.core.base.stringResource

/**
 * Play services' code for an API that needs a newer Play services version (ConnectionResult
 * carries it only in newer releases than the one built against).
 */
private const val API_VERSION_UPDATE_REQUIRED = 21

/**
 * Each instance keeps the Play services code from its latest availability check, and the companion
 * holds flags shared across the process.
 */
class GoogleAuthentication {
    companion object {
        /**
         * The generic-failure branch of logAndShowError sets this to false while it is still null,
         * and nothing shown here sets it to true.
         */
        var hasLoggedError: Boolean? = null
        /**
         * The contact button in the generic-failure alert appears only when this is true, and
         * logAndShowError turns null into false, so the button stays hidden unless something else
         * sets it.
         */
        var showContact: Boolean? = null
        /** Google sign-in is offered on this device (null until known). */
        var enabled: Boolean? = null
        /** An e-mail sign-in was refused (4xx) while Google sign-in was offered (null until known). */
        var failedSignIn: Boolean? = null

        /**
         * Builds a new client on each call with the same options as getSignInClient but skips the
         * availability check.
         */
        fun createSignInClient(context: Context): GoogleSignInClient =
            GoogleSignIn.getClient(
                context,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(R.string.oauth_client_id))
                    .requestEmail()
                    .build()
            )

        /** The ID token of a silent Google sign-in, waited for on this thread; null when it fails. */
        fun silentSignInBlocking(context: Context): String? =
            runCatching { com.google.android.gms.tasks.Tasks.await(createSignInClient(context).silentSignIn()).idToken }.getOrNull()

        /** Signs the Google account out of this app, so the next Google log-in asks which account to use. */
        fun signOut(context: Context) {
            // The sign-out task is not waited for, so sign-out may still be running when this
            // returns.
            createSignInClient(context).signOut()
        }

        /**
         * A non-null sign-in status code takes priority, and the availability code is named only
         * when the status code is null, while null for both gives null. For example, (null,
         * ConnectionResult.SERVICE_MISSING) gives "SERVICE_MISSING" before toKey, and an unlisted
         * availability code gives its number as text.
         */
        fun getStatusMessage(statusCode: Int?, availabilityCode: Int?): String? = when (statusCode) {
            null -> when (availabilityCode) {
                null -> null
                ConnectionResult.SUCCESS -> "SUCCESS"
                ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
                ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
                ConnectionResult.SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
                ConnectionResult.INVALID_ACCOUNT -> "INVALID_ACCOUNT"
                ConnectionResult.RESOLUTION_REQUIRED -> "RESOLUTION_REQUIRED"
                ConnectionResult.NETWORK_ERROR -> "NETWORK_ERROR"
                ConnectionResult.INTERNAL_ERROR -> "INTERNAL_ERROR"
                ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
                ConnectionResult.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
                ConnectionResult.LICENSE_CHECK_FAILED -> "LICENSE_CHECK_FAILED"
                ConnectionResult.CANCELED -> "CANCELED"
                ConnectionResult.TIMEOUT -> "TIMEOUT"
                ConnectionResult.INTERRUPTED -> "INTERRUPTED"
                ConnectionResult.API_UNAVAILABLE -> "API_UNAVAILABLE"
                ConnectionResult.SIGN_IN_FAILED -> "SIGN_IN_FAILED"
                ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
                ConnectionResult.SERVICE_MISSING_PERMISSION -> "SERVICE_MISSING_PERMISSION"
                ConnectionResult.RESTRICTED_PROFILE -> "RESTRICTED_PROFILE"
                // Uses the file's constant because ConnectionResult lacks it in the version built
                // against.
                API_VERSION_UPDATE_REQUIRED -> "API_VERSION_UPDATE_REQUIRED"
                ConnectionResult.RESOLUTION_ACTIVITY_NOT_FOUND -> "RESOLUTION_ACTIVITY_NOT_FOUND"
                ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED -> "DRIVE_EXTERNAL_STORAGE_REQUIRED"
                -1 -> "UNKNOWN"
                99 -> "UNFINISHED"
                else -> "$availabilityCode"
            }
            // Only these three sign-in codes are named here, and any other status code takes the
            // library's string with the unknown-code prefix removed, so an unrecognised code comes
            // out as just its number.
            GoogleSignInStatusCodes.SIGN_IN_FAILED -> "SIGN_IN_FAILED"
            GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
            GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS -> "SIGN_IN_CURRENTLY_IN_PROGRESS"
            else -> GoogleSignInStatusCodes.getStatusCodeString(statusCode).removePrefix("unknown status code: ")
        }?.toKey()

        /**
         * logAndShowError uses this test, checked after both resolvable cases, to choose the
         * connection toast over the generic alert.
         */
        fun isNetworkError(statusCode: Int?, availabilityCode: Int?) =
            statusCode == GoogleSignInStatusCodes.NETWORK_ERROR ||
            statusCode == ConnectionResult.INTERRUPTED ||
            statusCode == API_VERSION_UPDATE_REQUIRED ||
            statusCode == API_VERSION_UPDATE_REQUIRED ||
            availabilityCode == ConnectionResult.NETWORK_ERROR ||
            availabilityCode == ConnectionResult.TIMEOUT
    }

    /**
     * getSignInClient overwrites this on each call, and it is null until the first check.
     */
    var availabilityCode: Int? = null

    fun signIn(activity: FragmentActivity) {
        try {
            // Read after getSignInClient refreshes availabilityCode, so the thrown message
            // shows the value from this check.
            val client = getSignInClient(activity)
            val code = this.availabilityCode

            // A null client (Play services unusable) or a null intent reaches the throw, so both
            // cases are handled by logAndShowError with the freshly stored availability code.
            client?.signInIntent?.let {
                // The result comes back to the activity's onActivityResult under this request
                // code, which the activity has to handle.
                activity.startActivityForResult(it, 801)
            } ?: throw ActivityNotFoundException("Google API unavailable, error code $code - ${getStatusMessage(null, code)}")
        } catch (e: ActivityNotFoundException) {
            logAndShowError(activity, e)
        }
    }

    /**
     * Returns null only for the five codes below, and every other code still gets a client,
     * including non-success ones such as SIGN_IN_REQUIRED.
     */
    fun getSignInClient(activity: FragmentActivity): GoogleSignInClient? {
        // The also stores the code before the when runs, so availabilityCode is refreshed even
        // when null is returned.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity).also { availabilityCode = it }

        return when {
            code == ConnectionResult.API_UNAVAILABLE -> null
            code == ConnectionResult.SERVICE_INVALID -> null
            code == ConnectionResult.SERVICE_MISSING -> null
            code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> null
            code == ConnectionResult.SERVICE_DISABLED -> null
            else -> GoogleSignIn.getClient(
                activity as Context,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity.getString(R.string.oauth_client_id))
                    .requestEmail()
                    .build()
            )
        }
    }

    /**
     * Logs a message about the cause of a failed Google sign-in, and shows an alert if applicable.
     */
    fun logAndShowError(activity: FragmentActivity, exception: Throwable? = null, statusCode: Int? = null) {
        // If getSignInClient never ran on this instance, this is null and only statusCode can pick
        // a dialog.
        val code = this.availabilityCode
        val statusMessage = getStatusMessage(statusCode, code)

        try {
            when {
                // Anything other than a cancellation gets error handling, and when there is no
                // status code the availability code decides whether it was a cancellation. For
                // example, statusCode SIGN_IN_CANCELLED goes to the else branch and shows the
                // cancelled toast.
                statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED &&
                        statusCode != GoogleSignInStatusCodes.CANCELED &&
                        (statusCode != null || availabilityCode != ConnectionResult.CANCELED) -> {
                    when {
                        // The branch order matters: a resolvable status code comes first, then a
                        // resolvable availability code, then the network check, so a resolvable
                        // error never reaches the generic alert.
                        statusCode != null && GoogleApiAvailability.getInstance().isUserResolvableError(statusCode) -> {
                            exception?.let { it.logThrowable() }
                            // getErrorDialog can return null, and in that case nothing is shown
                            // for this branch.
                            GoogleApiAvailability.getInstance().getErrorDialog(activity, statusCode, 802)?.showSafely()
                        }
                        code != null && GoogleApiAvailability.getInstance().isUserResolvableError(code) -> {
                            exception?.let { it.logThrowable() }
                            GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 802)?.showSafely()
                        }
                        isNetworkError(statusCode, code) -> {
                            exception?.let { it.logThrowable() }
                            activity.toast(R.string.please_check_your_connection)
                        }
                        // With no exception and no code name the result has nothing to explain, so
                        // it is logged and reported rather than shown.
                        exception == null && statusMessage == null -> {
                            val noError = Exception("GoogleSignIn.getSignedInAccountFromIntent failed, no error")
                            noError.logException()
                            activity.reportError("g_sign_in_auth_unknown_error", noError)
                        }
                        else -> {
                            // Only sets flags that are still null and keeps values that were
                            // already set.
                            if (hasLoggedError == null)
                                hasLoggedError = false

                            if (showContact == null)
                                showContact = false

                            (exception ?: Exception("GoogleSignIn.getSignedInAccountFromIntent failed with code ${statusCode ?: code} - $statusMessage")).logException()

                            // The alert joins three explanatory strings, and its buttons send
                            // events that take the user to password reset or e-mail registration.
                            activity.alertMessage(
                                stringResource(R.string.google_sign_in_unavailable_description) + "\n\n" +
                                        stringResource(R.string.already_signed_up_q_try_resetting_your_password_etc) + "\n\n" +
                                        stringResource(R.string.new_user_q_try_register_with_your_email_etc),
                                stringResource(R.string.google_sign_in_unavailable_title)
                            ) {
                                positiveButton(R.string.reset_password) {
                                    Event("cmdResetPassword").send(0L)
                                }

                                negativeButton(R.string.register_with_email) {
                                    Event("cmdContinueWithEmail").send(0L)
                                }

                                if (showContact == true)
                                    neutralButton(formatStringResource(R.string.contact_s, AppInfo.appName)) {
                                        // The support request carries a reason built from
                                        // statusMessage, or unknown_error when there is none, plus
                                        // the stack trace when an exception was given.
                                        activity.contactSupport { json ->
                                            json.put("reason", "g_sign_in_auth_${statusMessage ?: "unknown_error"}")
                                            exception?.let { json.put("error", it.stackTraceString.toJson()) }
                                        }
                                    }
                            }?.showCompat()
                        }
                    }
                }
                else -> {
                    // A cancellation is logged as a cancel rather than an error.
                    exception?.let { it.logCancel() }
                    activity.toast(R.string.request_cancelled)
                }
            }
            // The try evaluates to null when handling finishes without throwing, so the let below
            // runs only when the handling itself failed.
            null
        } catch (e: Throwable) {
            // Logs the failure of the handling code itself before it is reported.
            logAt(6, null, e)
            e
        }?.let { e ->
            exception?.logException()
            // The report prefers the original sign-in exception over the handling failure, and its
            // key gets an underscore and the status name appended when one exists.
            activity.reportError("g_sign_in_auth_unexpected_error" + if (statusMessage == null) "" else "_$statusMessage", exception ?: e)
        }
    }
}
