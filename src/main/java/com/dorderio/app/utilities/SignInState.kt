package com.dorderio.app.utilities

import com.onesignal.OneSignal
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.launch

/*
 * What the silent sign-in and the request logs (network/FirestarterKKt) read of the device and
 * the account.
 */

/** The device's push token as OneSignal holds it; null until OneSignal has one. */
fun pushToken(): String? = OneSignal.getDeviceState()?.pushToken

/**
 * After a silent sign-in the company membership is checked again: the user works in a company
 * workspace (GUESS: personal accounts have nothing to re-check).
 */
fun requiresCompanyCheck(): Boolean = isInCompanyFlow

/** The active company's details are at hand (cached or stored). */
fun hasCompanyDetails(): Boolean = getActiveCompany() != null

/**
 * The text made readable for a log page: JSON is pretty-printed (indent 2), any other text is
 * left as it is.
 */
val String.formattedForDisplay: String
    get() {
        val text = trim()
        return try {
            when {
                text.startsWith("{") -> JSONObject(text).toString(2)
                text.startsWith("[") -> JSONArray(text).toString(2)
                else -> this
            }
        } catch (e: org.json.JSONException) {
            this
        }
    }

/**
 * A silent sign-in cannot be tried: no Google or Facebook token and no email with password are
 * stored (the credentials the silent sign-in uses), so requests do not wait for one.
 */
val silentSignInUnavailable: Boolean
    get() {
        val prefs = com.dorderio.core.base.prefs(null)
        return prefs.getString("userProfileKeyGoogleToken", null).isNullOrEmpty() &&
            prefs.getString("userProfileKeyFacebookToken", null).isNullOrEmpty() &&
            prefs.getString("auth_id", null).isNullOrEmpty() &&
            (prefs.getString("user_email", null).isNullOrEmpty() || storedPassword().isEmpty())
    }

/**
 * The country the device is in, as the mobile network (else the SIM) reports it, upper case
 * ("DE"); null without a telephony service or when neither reports one. The user's chosen
 * country is the top-level countryCode.
 */
val android.content.Context.countryCode: String?
    get() {
        val telephony = getSystemService(android.content.Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager ?: return null
        return (telephony.networkCountryIso?.takeIf { it.isNotEmpty() } ?: telephony.simCountryIso?.takeIf { it.isNotEmpty() })
            ?.uppercase(java.util.Locale.US)
    }

/**
 * Reads the user's companies (workspaces) again after a sign-in and hands [callback] whether that
 * worked, the HTTP status (200 on success) and the companies (null on failure), on the main
 * thread. [silent]: nothing is shown to the user either way (GUESS: the only form, the silent
 * sign-in's, passes true).
 */
@Suppress("UNUSED_PARAMETER")
fun fetchCompanyByUrlName(silent: Boolean, callback: (success: Boolean, status: Int, companies: List<com.dorderio.app.model.Company>?) -> Unit) {
    com.dorderio.app.Dorderio.appScope.launch(com.dorderio.core.util.mainDispatcher) {
        val result = com.dorderio.app.Dorderio.repository.fetchCompanies(false)
        callback(result.success, (result as? com.dorderio.app.network.model.ApiCallResult.Failure<*>)?.code ?: 200, result.data)
    }
}

/** A sign-in is under way (the silent sign-in that renews the session holds its lock). */
fun isSigningIn(): Boolean = com.dorderio.app.network.NetworkErrors.isSilentSignInInProgress()
