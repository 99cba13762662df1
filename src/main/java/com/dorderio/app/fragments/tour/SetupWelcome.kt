/*
 * Greets the user with a title built from the full app name. On Get started it opens the user type
 * dialog and closes this one.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.presentations.R

/**
 * First step of the set-up dialogs: greets the user and moves on to the user type step.
 */
class SetupWelcome : DialogScreenFragment() {
    override val layoutRes: Int = R.layout.dialog_setup_welcome
    override val screenName: String get() = DialogScreen.SETUP_WELCOME.name

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setPositiveButton(R.string.get_started, null)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        view?.findViewById<TextView>(R.id.tvTitle)?.text = getString(R.string.welcome_to_s, getString(R.string.app_name_full))
    }

    override fun onAlertShown(dialog: AlertDialog) {
        // Setting the listener after the dialog is shown replaces the builder's null listener, so
        // a tap runs showScreen instead of the default close.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            showScreen(DialogScreen.SETUP_USER_TYPE, true)
        }
    }
}
