/*
 * Fills an Anko alert with buttons that depend on the Android version. Below Android 10 (Q) it
 * offers an open-elsewhere button, which retries the URL through OpenElsewhereRetryListener, plus
 * a cancel button. From Q on, only an OK button with an empty handler is shown.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.os.Build
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

/**
 * finishOnDismiss is owned by the caller and is only passed on to the retry listener, which sets
 * it to false.
 */
class OpenElsewhereDialogBuilder(
    private val finishOnDismiss: Ref.BooleanRef,
    private val activity: RedirectActivity,
    private val url: String
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<DialogInterface>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            alertCompat.positiveButton(
                R.string.open_elsewhere,
                OpenElsewhereRetryListener(finishOnDismiss, activity, url)
            )
            alertCompat.negativeButton(android.R.string.cancel, OpenElsewhereCancelListener)
        } else {
            alertCompat.positiveButton(android.R.string.ok, OpenElsewhereOkListener)
        }
    }
}
