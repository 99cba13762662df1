package com.dorderio.app.utilities

import android.os.Build

/**
 * Where the GDPR applies: the countries of the European Economic Area and the United Kingdom
 * (ISO 3166-1 alpha-2, upper case), and the time zones of those countries.
 */
object GdprData {

    val countryCodes: Set<String> = setOf(
        // European Union
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
        // Further EEA members, and the United Kingdom (UK GDPR)
        "IS", "LI", "NO", "GB"
    )

    /** The time zone ids of [countryCodes] as the device's time zone data lists them. */
    val timeZoneIds: Set<String> by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            countryCodes.flatMapTo(HashSet()) { android.icu.util.TimeZone.getAvailableIDs(it).asList() }
        else
            emptySet()
    }
}

/**
 * The GDPR may apply to the user, judged without waiting for the SIM: the user's country, the
 * device's locale or its time zone is in the GDPR area (see [gdprMayApply] for the full check).
 */
fun isGdprRegion(): Boolean =
    getCountryCode()?.isGdprCountryCode() == true ||
        deviceLocale.country.isGdprCountryCode() ||
        java.util.TimeZone.getDefault().id.let { it.isNotEmpty() && it in GdprData.timeZoneIds }
