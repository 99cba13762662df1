package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.presentations.R

/**
 * Last set-up step: tells the user the templates are unlocked and shows the free credits the
 * account now has. A failed credit lookup shows an error with a refresh button.
 */
class SetupTemplatesUnlocked : SetupDialogBase() {
    override fun dialogScreen() = DialogScreen.SETUP_TEMPLATES_UNLOCKED

    override fun layoutId() = R.layout.dialog_setup_templates_unlocked

    override fun onCreateButtons(b: AlertDialog.Builder) {
        b.setPositiveButton(R.string.get_started, null)
    }

    override fun onViewsReady(savedInstanceState: Bundle?) {
        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener { loadCredits() }
        loadCredits()
    }

    private fun loadCredits() {
        view?.findViewById<View>(R.id.tvError)?.visibility = View.GONE
        view?.findViewById<View>(R.id.bRefresh)?.visibility = View.GONE
        setProgressVisibility(View.VISIBLE)
        fetchCredit(activity, SetupTemplatesUnlockedCreditFetched(this))
    }

    /** Shows [credits] free credits; a negative count means credits don't apply, so none show. */
    fun showFreeCredits(credits: Int) {
        setProgressVisibility(View.GONE)
        view?.findViewById<TextView>(R.id.tvCredits)?.run {
            visibility = if (credits >= 0) View.VISIBLE else View.GONE
            if (credits >= 0)
                text = getString(R.string.you_have_s, resources.getQuantityString(R.plurals.p_credits, credits, credits))
        }
    }
}
