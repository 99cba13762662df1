/*
 * Handles the continue-as-guest choice: outside cautious mode it calls enter(true) at once,
 * otherwise it waits for the GDPR check and builds a dialog with terms and privacy checkboxes. The
 * checkboxes are handed to register, pre-checked by the GDPR result, labelled with HTML text that
 * carries clickable spans, and given row click listeners before the dialog's button setup receives
 * them.
 */
package com.dorderio.app

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.gdprMayApplyCallback
import com.dorderio.app.utilities.isCautiousMode
import com.dorderio.app.utilities.test.register
import com.dorderio.core.base.getString
import com.dorderio.core.util.LinkSpanHelper
import com.dorderio.core.util.alertCompatCustomTitle
import com.dorderio.core.util.inflateToDecor
import com.dorderio.core.util.parseHtml
import com.dorderio.core.util.showAlert
import com.dorderio.presentations.R

class GuestModeAction(private val activity: LandingActivity) : () -> Unit {
    override fun invoke() {
        if (isCautiousMode) activity.gdprMayApplyCallback { mayApplyGdpr ->
            val view = inflateToDecor(R.layout.dialog_guest_mode, activity)
            val cbTerms = view.findViewById<CompoundButton>(R.id.cbTerms)
            val cbPrivacy = view.findViewById<CompoundButton>(R.id.cbPrivacy)
            val tvTerms = view.findViewById<TextView>(R.id.tvTerms)
            val tvPrivacy = view.findViewById<TextView>(R.id.tvPrivacy)

            // Both boxes start checked only when GDPR may not apply; for example, mayApplyGdpr =
            // true leaves both unchecked.
            val mayNotTrack = !mayApplyGdpr

            register.checkBox.terms.set(cbTerms)
            register.checkBox.privacy.set(cbPrivacy)

            cbTerms.isChecked = mayNotTrack
            cbPrivacy.isChecked = mayNotTrack

            tvTerms.text = parseHtml(getString(R.string.i_accept_the_s_terms_of_service, AppInfo.companyName))
            // The format arguments come from spreading AppInfo.legalArgs, so the string's
            // placeholders must match that array's size and order.
            tvPrivacy.text = parseHtml(getString(R.string.i_understand_the_s1_privacy_policy_its_super_simple_s1_check_it_out, *AppInfo.legalArgs))

            LinkSpanHelper.addClickableSpans(activity, tvTerms, GuestModeTermsLinkClick(tvTerms))
            LinkSpanHelper.addClickableSpans(activity, tvPrivacy, GuestModePrivacyLinkClick(tvPrivacy))

            // Each row listener gets its own checkbox and a distinct index, 0 for terms and 1 for
            // privacy.
            view.findViewById<View>(R.id.llTerms).setOnClickListener(ForceUpdateClickListener(cbTerms, 0))
            view.findViewById<View>(R.id.llPrivacy).setOnClickListener(ForceUpdateClickListener(cbPrivacy, 1))

            // The button setup receives both checkboxes and the activity.
            activity.alertCompatCustomTitle(R.string.continue_as_guest, view, init = GuestModeTermsDialogButtons(cbTerms, cbPrivacy, activity)).showAlert()
        } else activity.enter(true)
    }
}
