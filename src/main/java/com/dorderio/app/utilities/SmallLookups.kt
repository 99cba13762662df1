package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/** A Boolean flag stored under [key] is on (false when none is stored). */
fun SharedPreferences.isFlagSet(key: String): Boolean = getBoolean(key, false)

/**
 * The English name of the country with ISO code [code] (the code itself when the system knows no
 * name for it), handed to [callback]; [context] is the caller's screen.
 */
fun countryCodeToEnglishName(@Suppress("UNUSED_PARAMETER") context: Context, code: String, callback: (String) -> Unit) {
    callback(Locale("", code.uppercase(Locale.US)).getDisplayCountry(Locale.ENGLISH).ifEmpty { code })
}
