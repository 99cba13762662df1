/*
 * Cleans phone number text. A lone "+" becomes empty, regex matches become single spaces, and one
 * leading space is removed. Leading characters are then dropped until at most 15 digits remain. A
 * non-empty result gets a "+" prefix, and a cursor move to the field's end is scheduled.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.base.runDelayed
import com.dorderio.core.view.TextInputEditText
import kotlin.text.Regex

class PhoneNumberSanitizer(val invalidCharacterRegex: Regex, val spaceReductionRegex: Regex, val activity: OrderPrintAddressActivity) {

    operator fun invoke(it: String): String {
        var digitsOnly = if (it == "+")
            ""
        else {
            var sanitized = it
            invalidCharacterRegex.let { regex ->
                sanitized = sanitized.replace(regex, " ")
            }

            spaceReductionRegex.let { regex ->
                sanitized = sanitized.replace(regex, " ")
            }

            sanitized.removePrefix(" ")
        }

        while (digitsOnly.count { it.isDigit() } > 15)
            // drop(1) removes one character, not necessarily a digit, so a leading space or symbol
            // goes before any digit does.
            digitsOnly = digitsOnly.drop(1)

        if (digitsOnly.isNotEmpty()) {
            digitsOnly = "+" + digitsOnly

            runDelayed(0L) {
                activity.findViewById<TextInputEditText>(ViewIds.etPhoneNumber)
                    .setSelection(activity.findViewById<TextInputEditText>(ViewIds.etPhoneNumber).length())
            }
        }
        return digitsOnly
    }
}
