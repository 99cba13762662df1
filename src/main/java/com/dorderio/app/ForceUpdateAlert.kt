/*
 * Adds a single positive update button to an alert builder, and that button's handler shares the
 * caller's finishOnDismiss flag.
 */
package com.dorderio.app

import android.content.DialogInterface
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref

internal class ForceUpdateAlert(
    private val finishOnDismiss: Ref.BooleanRef,
    private val activity: RedirectActivity
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<DialogInterface>) {
        // The same BooleanRef instance is handed on, so a change made by the button handler is
        // seen by the caller.
        alertCompat.positiveButton(R.string.update_now, ForceUpdateDismiss(finishOnDismiss, activity))
    }
}
