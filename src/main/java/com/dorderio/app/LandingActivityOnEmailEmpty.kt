/*
 * Sets the email field's error hint. Typed but rejected text gets the valid-address message, and
 * empty text gets the enter-your-email prompt.
 */
package com.dorderio.app

import com.dorderio.core.util.showErrorHint
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.activity_landing.*

internal class LandingActivityOnEmailEmpty(private val activity: LandingActivity) : Function1<String, Unit> {
    override fun invoke(email: String) {
        activity.etEmail.showErrorHint(
            if (email.isNotEmpty()) R.string.please_enter_a_valid_email_address else R.string.please_enter_your_email
        )
    }
}
