/*
 * Positive-button handler: it clears the shared finishOnDismiss flag, then sends the activity to
 * the LOG_OUT redirect target with the URI string.
 */
package com.dorderio.app

import android.content.DialogInterface
import com.dorderio.app.utilities.RedirectTarget
import kotlin.jvm.internal.Ref

internal class RedirectLogOutDismiss(
    private val finishOnDismiss: Ref.BooleanRef,
    private val activity: RedirectActivity,
    private val uri: String
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // The flag is cleared before the redirect starts, so every holder of this BooleanRef
        // already sees false by then.
        finishOnDismiss.element = false
        // The activity is finished once the log-out redirect completes.
        RedirectTarget.LOG_OUT.go(activity, uri, andDo = RedirectFinishAfterLogOut(activity))
    }
}
