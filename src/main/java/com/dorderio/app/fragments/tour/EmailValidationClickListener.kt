package com.dorderio.app.fragments.tour

import android.text.InputType
import android.view.View
import com.dorderio.app.utilities.resendValidationEmail
import com.dorderio.app.utilities.updateUserRoles
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.prefs
import com.dorderio.core.util.editTextDialog
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R

/**
 * The buttons of [SetupEmailValidation], told apart by [action]:
 * 0 sends the validation email again (to the account address), 1 asks for another address
 * ([EmailSubmitHandler] saves it and resends), 2 checks whether the address was validated
 * meanwhile (the account roles are fetched again; [SetupEmailValidation.onValidationChecked] tells
 * the result).
 */
class EmailValidationClickListener(private val validation: SetupEmailValidation, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val email = getStringPref(prefs(null), "user_email")

        when (action) {
            0 -> toolbarActivity(validation)?.let {
                validation.setProgressVisibility(View.VISIBLE)
                it.resendValidationEmail(ChangeEmailAddressResult(validation, email))
            }
            1 -> validation.editTextDialog(
                R.string.change_email_address,
                R.string.e_mail,
                etPreset = email,
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                onSubmit = EmailSubmitHandler(validation)
            )
            2 -> validation.activity?.let {
                validation.setProgressVisibility(View.VISIBLE)
                updateUserRoles(
                    it,
                    onSuccess = { _, _, _ -> if (validation.isAdded) validation.onValidationChecked(true) },
                    onError = { _, _ -> if (validation.isAdded) validation.onValidationChecked(false) }
                )
            }
        }
    }
}
