/*
 * Runs once the email-change requests finish. It shows progress and an email-changed toast, then
 * asks the host activity to send a fresh validation email.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.utilities.resendValidationEmail
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R

class ChangeEmailAddressAndDo(private val validation: SetupEmailValidation, private val email: String) : () -> Unit {

    override fun invoke() {
        validation.setProgressVisibility(View.VISIBLE)

        validation.showFragmentToastRes(R.string.email_changed)

        // Without a toolbar activity nothing is resent, and the progress made visible above stays
        // visible.
        toolbarActivity(validation)?.let { it.resendValidationEmail(ChangeEmailAddressResult(validation, email)) }
    }

}
