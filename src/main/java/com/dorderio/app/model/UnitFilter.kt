/*
 * Lists the paper-size unit filters offered as recycler items, each pairing a paper-size name with
 * its measurement units. The title puts those units in brackets after the name. AUTO passes no
 * units of its own and borrows the US or international set from the device's country, so its title
 * follows the locale.
 */
package com.dorderio.app.model

import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import com.dorderio.app.utilities.getAppLocale
import com.dorderio.app.utilities.getCountryCode
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.core.util.nameLowercase
import com.dorderio.presentations.R
import java.util.Locale

enum class UnitFilter(
    @StringRes private val paperSizeTextId: Int,
    vararg units: String
) : RecyclerItem {
        AUTO(R.string.automatic) {
            override val units get() =
                    if (listOf(Locale.US.country, Locale.CANADA.country).contains(getCountryCode() ?: getAppLocale().country))
                        US_SIZES.units
                    else
                        INTERNATIONAL_SIZES.units
        },
        /**
         * Text ID 0 is never read, because paperSizeName is overridden to join both country names.
         */
        US_SIZES(0, "in") {
            override val paperSizeName: String
                get() = getString(
                    R.string.syntax_s1_and_s2,
                    Country.displayName(Locale.US.country),
                    Country.displayName(Locale.CANADA.country)
                )
        },
        INTERNATIONAL_SIZES(R.string.international, "cm", "mm"),
        ALL_SIZES(R.string.all_sizes, "in", "cm", "mm");

        override val titleId: Int? = null

        override val iconId: Int? = null

        open val units: Array<out String> = units

        open val paperSizeName: String
            get() = getTextResource(paperSizeTextId)

        override val title: String
            get() {
                // Example: INTERNATIONAL_SIZES joins "cm" and "mm" with the two-item format, while
                // ALL_SIZES starts from "in" and appends "cm" and "mm" through the enumeration
                // format.
                val units = when(units.size) {
                    0 -> null
                    1 -> units.single()
                    2 -> getString(R.string.syntax_s1_and_s2, units.first(), units.last())
                    else -> StringBuilder(units.first()).apply { units.drop(1).forEach { append(getString(R.string.syntax_enumeration, it)) } }.toString()
                }

                // Without units, the bare paper-size name is the title.
                return if (units != null)
                    getString(R.string.s1_s2_in_brackets, paperSizeName, units)
                else
                    paperSizeName
            }

        override val contentDescription =  nameLowercase

        override val icon: Drawable? = null
}
