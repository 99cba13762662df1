/*
 * Dialog step that asks the user to validate their email. It names the address the message went
 * to, offers resend, change-address and optional skip buttons, and reacts to validation checks.
 * Resend, change-address and the close button all route to EmailValidationClickListener with an
 * action number. The helpers in this package reach back through findChildView and
 * setProgressVisibility. The PDF-flow flag set in onCreate decides whether skip exists and which
 * description appears.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.DialogScreen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.fragments.ActionClickListener
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.IncentiveManager
import com.dorderio.app.utilities.hasAccountHoldOrders
import com.dorderio.app.utilities.hasPaidAccess
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.refreshAccount
import com.dorderio.app.utilities.refreshAccountDetails
import com.dorderio.app.utilities.showRequestFailed
import com.dorderio.core.base.getBooleanPref
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.prefs
import com.dorderio.core.util.instanceId
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R

@StabilityInferred(parameters = 0)
class SetupEmailValidation : SetupDialogBase() {

    /**
     * Memoises views by id. A failed lookup isn't stored, so a view that appears later can still
     * be found.
     */
    private val viewCache = mutableMapOf<Int, View>()

    fun findChildView(id: Int): View? {
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    /**
     * Drops every memoised view so the next lookup searches the current view again.
     */
    override fun clearFindViewByIdCache() {
        viewCache.clear()
    }

    private val screen = DialogScreen.SETUP_EMAIL_VALIDATION
    override fun dialogScreen() = screen

    private var busy = false
    override fun isBusy() = busy

    override fun resetBusy() {
        busy = false
    }

    private var pdfFlow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // PDF flow applies in the PDF flavor, or when the caller passes argPdfFlow as true; a
        // missing argument counts as false.
        pdfFlow = isPdfFlavor || arguments?.getBoolean("argPdfFlow") == true
    }

    override fun layoutId() = R.layout.dialog_setup_email_validation

    override fun onCreateButtons(b: AlertDialog.Builder) {
        // Null listeners are replaced in onShowDialog, so clicking these two buttons runs custom
        // actions instead of dismissing the dialog.
        b.setPositiveButton(R.string.resend_email, null)

        b.setNeutralButton(R.string.change_email_address, null)

        if (!pdfFlow)
            b.setNegativeButton(R.string.skip_this_for_now, ActionClickListener(6))
    }

    override fun onShowDialog(d: AlertDialog) {
        super.onShowDialog(d)

        // The number selects which action the shared listener runs
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(EmailValidationClickListener(this, 0))

        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(EmailValidationClickListener(this, 1))
    }

    /**
     * Success needs both the reported flag and the stored validated preference. On success it
     * completes the incentive, refreshes accounts without paid access, posts an event and closes
     * the dialog. Otherwise progress is hidden: true with the preference unset shows a validate
     * reminder, and false shows the request-failure message.
     */
    fun onValidationChecked(validated: Boolean) {
        if (validated && getBooleanPref(prefs(null), "validated")) {
            IncentiveManager.complete(Incentive.VALIDATE)

            if (!hasPaidAccess()) {
                refreshAccount(activity, null)
                refreshAccountDetails(activity, null)
            }

            showFragmentToastRes(R.string.validation_success)
            Event("cmdEmailValidated", instanceId(this).toInt()).postDelayed(0L)
            dismiss()
        } else {
            setProgressVisibility(View.GONE)

            if (validated)
                showFragmentToastRes(R.string.validate_your_email)
            else
                showRequestFailed()
        }
    }

    override fun onViewsReady(savedInstanceState: Bundle?) {
        super.onViewsReady(savedInstanceState)

        (findChildView(ViewIds.llTitleImage) as LinearLayout).visibility = View.GONE

        (findChildView(ViewIds.tvTitle) as TextView).text = com.dorderio.core.base.getString(R.string.weve_sent_a_message_to_s, getStringPref(prefs(null), "user_email"))

        // Example: a premium user with no account-hold orders is told to look for mail from the
        // no-reply sender, and the close button reads done. Everyone else learns how many credits
        // validation rewards.
        if (pdfFlow || isVideoFlavor || isInCompanyFlow || (isPremium && !hasAccountHoldOrders())) {
            (findChildView(ViewIds.tvDescription) as TextView).text = com.dorderio.core.base.getString(R.string.to_proceed_check_mailbox_for_s_and_validate, getTextResource(R.string.noreply_at_app_com))

            (findChildView(ViewIds.bClose) as Button).setText(com.stripe.android.R.string.done)
        } else {
            (findChildView(ViewIds.tvDescription) as TextView).text = com.dorderio.core.base.getString(R.string.d_premium_templates_will_be_added_to_your_account_on_validate, Incentive.VALIDATE.rewardCredits)
        }

        (findChildView(ViewIds.bClose) as Button).setOnClickListener(EmailValidationClickListener(this, 2))
    }

}
