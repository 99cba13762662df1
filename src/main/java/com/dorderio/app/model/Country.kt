package com.dorderio.app.model

import androidx.annotation.Keep
import java.util.Locale

/** A country by its ISO code, with its name in the user's language. */
@Keep
data class Country(
    val code: String,
    val name: String
) {
    override fun toString() = name

    companion object {
        /**
         * The country's name in the current language; the code itself when the system knows no
         * name for it.
         */
        fun countryName(code: String): String =
            Locale("", code.uppercase(Locale.US)).getDisplayCountry(Locale.getDefault()).takeIf { it.isNotEmpty() } ?: code

        fun displayName(code: String) = countryName(code)

        fun nameFromCode(code: String) = countryName(code)

        fun getNameForCode(code: String) = countryName(code)
    }
}
