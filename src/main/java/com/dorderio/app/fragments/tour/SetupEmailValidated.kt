package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.presentations.R

/**
 * Tells the user that the email address has been validated; the button just closes the dialog.
 */
class SetupEmailValidated : DialogScreenFragment() {
    override val layoutRes: Int = R.layout.dialog_setup_email_validated
    override val screenName: String get() = DialogScreen.SETUP_EMAIL_VALIDATED.name

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setPositiveButton(R.string.got_it, null)
    }

    override fun initContent(savedInstanceState: Bundle?) {}
}
