package com.dorderio.app.utilities

import java.util.Locale

/*
 * The locale values of Usage.kt under the names callers use: the user's chosen language and
 * country, the app's locale made from them, and the device's own locale.
 */

fun getAppLocale(): Locale = appLocale

fun getCountryCode(): String? = countryCode

fun getLanguageCode(): String? = languageCode

fun getSystemLocale(): Locale = systemLocale

val deviceLocale: Locale
    get() = systemLocale

val userCountry: String?
    get() = countryCode

val userLanguage: String?
    get() = languageCode

/**
 * The locale of a language code as the app stores it ("en", "en_us", "pt-BR"), in [country] when
 * one is given, else in the code's own region.
 */
fun String.toLocale(country: String?): Locale {
    val parts = split('_', '-')
    val region = country?.takeIf { it.isNotEmpty() } ?: parts.getOrNull(1) ?: ""
    return Locale(parts[0], region.uppercase(Locale.US))
}

/**
 * Applies the language and country codes as they came (a signed-out user's stored codes): their
 * locale, or the device's own when there is no language, then the app's resources follow it.
 */
fun applyLocaleCodes(languageCode: String?, countryCode: String?) {
    ((languageCode?.let { parseLocale(it, countryCode) }) ?: systemLocale).applyToSdk()
    refreshLocale()
}

/** The app's resources are brought to the app's current locale (the locale provider's refresh). */
fun refreshLocale() {
    val context = com.dorderio.core.base.appContextOrNull ?: return
    com.dorderio.core.base.Config.localeProvider?.refreshLocale(context)
}

/**
 * Keeps [languageCode] and [countryCode] as this user's pending locale (the codes Cache falls back
 * to when the account's details name none); nothing is applied now.
 */
fun setPendingLocale(languageCode: String?, countryCode: String?) =
    userPrefs.edit()
        .putString("prefsKeyPendingLanguageCode", languageCode)
        .putString("prefsKeyPendingCountryCode", countryCode)
        .apply()
