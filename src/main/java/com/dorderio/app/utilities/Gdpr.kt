/*
 * Decides whether GDPR may apply by checking country signals in turn and stopping at the first
 * match: getCountryCode, the device locale's country, the SIM or network country, then the default
 * time zone id. The callback variants launch the suspend checks in the lifecycle scope and hand
 * the result to the caller.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.telephony.TelephonyManager
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.withContextCatching
import java.util.TimeZone
import kotlinx.coroutines.launch

suspend fun gdprMayApply(context: Context): Boolean {
    val cc = getCountryCode()

    return if (cc != null && cc.isGdprCountryCode())
        true
    else {
        val loc = deviceLocale

        val ccSystem = loc.country

        if (ccSystem.isGdprCountryCode())
            true
        else {
            val ccSim = context.simCountryCode()

            if (ccSim != null && ccSim.isGdprCountryCode()) {
                true
            } else {
                val tz = TimeZone.getDefault()
                // Last resort: an empty id is rejected before the lookup in GdprData.timeZoneIds.
                tz.id.isNotEmpty() && tz.id in GdprData.timeZoneIds
            }
        }
    }
}

fun Context.gdprMayApplyCallback(callback: (Boolean) -> Unit) {
    getLifecycleScope().launch {
        // The callback runs inside the launched coroutine, so it fires after this function has
        // returned.
        callback(gdprMayApply(this@gdprMayApplyCallback))
    }
}

fun String.isGdprCountryCode(): Boolean {
    if (isNotEmpty()) {
        // Upper-casing with the US locale makes "de" and "DE" match the same entry.
        val ccCanonical = toUpperCaseUS()
        if (ccCanonical in GdprData.countryCodes) return true
    }
    return false
}

/**
 * @return The alpha-2 country code (ISO-3166-1) provided by the current SIM card/network operator.
 */
suspend fun Context.simCountryCode() = withContextCatching(defaultDispatcher) {
    val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    var countryCode: String? = tm.simCountryIso

    // Falls back to the network country when the SIM value is missing or not two letters, except
    // on CDMA phones.
    if ((countryCode == null || countryCode.length != 2) && tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA)
        countryCode = tm.networkCountryIso // Use the network as a backup solution

    // Only two-letter codes survive, upper-cased; anything else becomes null.
    if (countryCode != null && countryCode.length == 2)
        countryCode.toUpperCaseUS()
    else
        null
}

fun Context.simCountryCodeCallback(callback: (String?) -> Unit) {
    getLifecycleScope().launch {
        callback(this@simCountryCodeCallback.simCountryCode())
    }
}
