/*
 * Handles the outcome of resending the validation email. It always hides progress, and on success
 * rewrites the dialog title to name the new address.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.base.getString
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R

class ChangeEmailAddressResult(private val validation: SetupEmailValidation, private val email: String) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        validation.setProgressVisibility(View.GONE)

        // On failure, or when the title view is absent, the title keeps naming the previous
        // address.
        if (success)
            (validation.findChildView(ViewIds.tvTitle) as TextView?)?.let {
                it.text = getString(R.string.weve_sent_a_message_to_s, email)
            }
    }

}
