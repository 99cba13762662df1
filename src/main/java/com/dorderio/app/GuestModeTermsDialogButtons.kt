/*
 * Adds two buttons to an Anko alert builder for the guest-mode terms dialog. Continue checks both
 * boxes through GuestModeTermsOnContinue, and the platform Cancel label runs the no-op
 * GuestModeTermsOnCancel.
 */
package com.dorderio.app

import android.widget.CompoundButton
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class GuestModeTermsDialogButtons(
    private val cbTerms: CompoundButton,
    private val cbPrivacy: CompoundButton,
    private val activity: LandingActivity
) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(
            R.string.action_continue,
            onClicked = GuestModeTermsOnContinue(cbTerms, cbPrivacy, activity)
        )

        it.negativeButton(
            android.R.string.cancel,
            onClicked = GuestModeTermsOnCancel
        )
    }
}
