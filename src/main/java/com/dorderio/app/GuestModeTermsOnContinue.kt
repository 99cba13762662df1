/*
 * Handles Continue in the guest-mode terms dialog. It acts only when both the terms and privacy
 * boxes are checked, and otherwise shows a toast. In the PDF flavor it records the consent flags
 * in user preferences, then calls activity.enter(true).
 */
package com.dorderio.app

import android.content.DialogInterface
import android.widget.CompoundButton
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.activity_landing.*

internal class GuestModeTermsOnContinue(
    private val cbTerms: CompoundButton,
    private val cbPrivacy: CompoundButton,
    private val activity: LandingActivity
) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        if (cbTerms.isChecked && cbPrivacy.isChecked) {
            // If both boxes are checked but the sign-in form is still shown, the click does
            // nothing.
            if (activity.isSignInHidden) {
                if (isPdfFlavor) {
                    Prefs.set(
                        userPreferences,
                        "prefsKeyAcceptedPdfTerms",
                        true
                    )
                    // Saves false when the rights checkbox is unchecked or missing from the
                    // layout, because a null compared with true is false.
                    Prefs.set(
                        userPreferences,
                        "prefsKeyHasAllFuturePdfFontsRights",
                        activity.cbConfirmedAllRights?.isChecked == true
                    )
                }
                activity.enter(true)
            }
        } else {
            showToastRes(activity, R.string.terms_must_be_accepted_to_proceed)
        }
    }
}
