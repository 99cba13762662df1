/*
 * Checks the address typed into the change-email prompt and, if it is valid and no request is
 * running, starts the user-details update. It returns a string resource id to show as an error, or
 * null when the input was accepted or ignored. The callbacks built here hide progress on success
 * and run the toast and resend after the last request.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.prefs
import com.dorderio.presentations.R

class EmailSubmitHandler(private val validation: SetupEmailValidation) : (String) -> Int? {

    override fun invoke(input: String): Int? {
        val err = when {
            !input.isValidEmail() -> R.string.please_enter_a_valid_email_address
            // A visible progress view means a request is already under way, so repeat submits are
            // ignored without showing an error.
            validation.findChildView(ViewIds.progressMain)?.visibility == View.VISIBLE -> null
            else -> {
                validation.setProgressVisibility(View.VISIBLE)

                val cb = ChangeEmailAddressCallback(validation)
                val andDo = ChangeEmailAddressAndDo(validation, input)

                val details = Cache.details
                val currentEmail = details?.get(BrandKitField.EMAIL.key)?.firstOrNull()

                // Send the email field only if the cached details hold no email or still the account email
                if (details != null && (currentEmail == null || currentEmail == getStringPref(prefs(null), "user_email"))) {
                    validation.activity?.let { it.updateUserDetails(arrayOf(BrandKitField.EMAIL.key to input), email = input, onSuccess = cb, onLastRequest = { andDo(); true }) }
                } else {
                    // Reached when details aren't cached or the cached email field differs from
                    // the stored account email, so only the account email is sent.
                    validation.activity?.let { it.updateUserDetails(emptyArray(), email = input, onSuccess = cb, onLastRequest = { andDo(); true }) }
                }

                null
            }
        }

        return err
    }
}
