/*
 * Dialog handler that records guest-mode consent and then runs andDo. In cautious mode, both the
 * terms and privacy boxes must be checked; otherwise only a toast is shown and nothing is saved.
 * On acceptance it sets accepted for the caller and stores the PDF-flavour term flags, where a
 * null rights checkbox stores false. It then turns on device-level offline_mode and marks the user
 * new unless the action is immediate. Finally it records consent, logs the analytics event, and
 * calls andDo last.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import android.widget.CompoundButton
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref

class GuestModeConsentListener(
    val cautious: Boolean,
    val cbTerms: CompoundButton,
    val cbPrivacy: CompoundButton,
    val activity: ToolbarActivity,
    val accepted: Ref.BooleanRef,
    val cbConfirmedAllRights: CompoundButton?,
    val forImmediateAction: Boolean,
    val andDo: () -> Unit
) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        if (cautious && (!cbTerms.isChecked || !cbPrivacy.isChecked))
            activity.showToastRes(R.string.terms_must_be_accepted_to_proceed)
        else {
            accepted.element = true

            if (isPdfFlavor) {
                Prefs.putBoolean(userPreferences, "prefsKeyAcceptedPdfTerms", true)
                Prefs.putBoolean(userPreferences, "prefsKeyHasAllFuturePdfFontsRights", cbConfirmedAllRights?.isChecked == true)
            }

            Prefs.putBoolean(Prefs.deviceSpecific(null), "offline_mode", true)

            if (!forImmediateAction)
                Prefs.putBoolean(userPreferences, "prefsKeyNew", true)

            provideUserConsent(activity, true)

            Analytics.logEvent("Continue as guest", true, true)

            andDo()
        }
    }
}
