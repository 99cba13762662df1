/*
 * Passes the given language and country codes to the callback unchanged.
 */
package com.dorderio.app.utilities

fun deliverDefaultLanguageAndCountry(callback: (String, String) -> Unit, languageCode: String, countryCode: String) {
    callback(languageCode, countryCode)
}
