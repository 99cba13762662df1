package com.dorderio.app.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import android.content.Context
import com.dorderio.core.util.logException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * A country by its ISO code, with its name in the user's language; the centre list
 * (country_center_locations.json, read by the address suggestions) also gives its centre's
 * [latitude] and [longitude].
 */
@Keep
data class Country(
    @SerializedName(value = "code", alternate = ["country_code", "countryCode"])
    val code: String,
    val name: String,
    @SerializedName("latitude")
    val latitude: Double = 0.0,
    @SerializedName("longitude")
    val longitude: Double = 0.0
) {
    /** The ISO code ([code]), as the address suggestions match it. */
    val countryCode: String get() = code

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

        /**
         * Every country the system knows (ISO 3166 codes), named in the current language and sorted by name;
         * [onFailure] runs, and null is returned, when the list can't be built. [context] is the caller's screen.
         */
        fun getCountries(@Suppress("UNUSED_PARAMETER") context: Context?, onFailure: (() -> Unit)? = null): List<Country>? =
            try {
                Locale.getISOCountries().map { Country(it, countryName(it)) }.sortedBy { it.name }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logException(6, e)
                onFailure?.invoke()
                null
            }
    }
}
