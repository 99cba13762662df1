/*
 * Maps one country JSON object to a Country, in the (Any?) -> Any? form of a list mapper, where a
 * null result drops the entry. The object's first key is the country code, and that key's value is
 * the fallback name. An optional "suffix_code" adds a second, localized country name before or
 * after the first. The code "O1" gets the localized "other" label, or yields null when
 * removeOtherCountryOption is set.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.getSystemLocale
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R
import org.json.JSONObject
import java.util.Locale

class CountryFromJson(
    private val removeOtherCountryOption: Boolean,
    private val companion: Country.Companion,
    private val countries: List<Country>
) : (Any?) -> Any? {
    override fun invoke(j: Any?): Any? {
        j as JSONObject

        // An object with no keys makes names() null, and this line then throws.
        val countryCode = j.names()!!.getString(0)

        return if (!removeOtherCountryOption || countryCode != "O1") {
            var name = if (countryCode != "O1")
                companion.countryName(countryCode)
            else
                getTextResource(R.string.other)

            // countryName returns the code itself when it knows no name, so an unknown code such
            // as "XX" falls back to the value stored under it.
            if (name == countryCode)
                name = j.getString(countryCode)

            val suffixCode = j.optStringNull("suffix_code")

            if (suffixCode != null) {
                val suffixName = run {
                    val name = companion.countryName(suffixCode)

                    if (name != suffixCode) name else {
                        countries.find { it.code == suffixCode }?.name ?: name
                    }
                }

                val systemLocale = getSystemLocale()
                val fallbackSystemLocale = Locale.getDefault()

                val isChinese = systemLocale.language == Locale.CHINESE.language ||
                        fallbackSystemLocale.language == Locale.CHINESE.language

                // Order of name and suffix depends on the Chinese locale in use
                name = when {
                    // Worked order with suffix "CN": traditional Chinese, or Chinese outside
                    // mainland China, gives "name suffix"; mainland Chinese gives "suffix name";
                    // any other locale gives the name followed by the suffix in the enumeration
                    // string format.
                    suffixCode == "CN" && (systemLocale == Locale.TRADITIONAL_CHINESE || fallbackSystemLocale == Locale.TRADITIONAL_CHINESE ||
                            isChinese && systemLocale.country != Locale.CHINA.country && fallbackSystemLocale.country != Locale.CHINA.country) ->
                        "$name $suffixName"

                    suffixCode == "CN" && isChinese ->
                        "$suffixName $name"

                    else ->
                        StringBuilder().apply {
                            append(name)
                            append(' ')
                            append(getString(R.string.syntax_enumeration, suffixName))
                        }.toString()
                }
            }

            Country(countryCode, name)
        } else {
            null
        }
    }
}
