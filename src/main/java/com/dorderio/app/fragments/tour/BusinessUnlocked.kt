/*
 * A one-button dialog screen. The base fragment inflates the layout, configureAlert adds the
 * button and initContent writes the title text.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.presentations.R

/**
 * Tells the user that the business workspace has been unlocked; the button just closes the dialog.
 */
class BusinessUnlocked : DialogScreenFragment() {
    override val layoutRes: Int = R.layout.dialog_business_unlocked
    override val screenName: String get() = DialogScreen.BUSINESS_UNLOCKED.name

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setPositiveButton(R.string.got_it, null)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        // Fills the unlocked template with the business label. If the fragment has no view yet,
        // the call is skipped and the layout's own title stays.
        view?.findViewById<TextView>(R.id.tvTitle)?.text = getString(R.string.s_unlocked, getString(R.string.business))
    }
}
