/*
 * Fills the redirect alert. The positive button's label depends on the login and offline state,
 * and its handler goes to the log-out redirect with the URI string. The negative button is a plain
 * cancel.
 */
package com.dorderio.app

import android.content.DialogInterface
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref

internal class RedirectAlert(
    private val finishOnDismiss: Ref.BooleanRef,
    private val activity: RedirectActivity,
    private val uri: String
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<DialogInterface>) {
        // Example: a logged-out or offline user sees log_out, anyone else sees sign_in, and both
        // labels run the same handler.
        alertCompat.positiveButton(
            if (isNotLoggedIn() || isOfflineMode()) R.string.log_out
            else R.string.sign_in,
            RedirectLogOutDismiss(finishOnDismiss, activity, uri)
        )
        alertCompat.negativeButton(android.R.string.cancel, RedirectCancelDismiss)
    }
}
