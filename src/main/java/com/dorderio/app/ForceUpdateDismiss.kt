/*
 * Handles the update button: it clears the shared finishOnDismiss flag, then opens the store and
 * finishes the activity once that is done.
 */
package com.dorderio.app

import android.content.DialogInterface
import com.dorderio.app.utilities.openInStore
import kotlin.jvm.internal.Ref

internal class ForceUpdateDismiss(
    private val finishOnDismiss: Ref.BooleanRef,
    private val activity: RedirectActivity
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Setting the element changes it for every holder of this same BooleanRef.
        finishOnDismiss.element = false
        activity.openInStore(andDo = ForceUpdateOrOpenElsewhereFinish(activity))
    }
}
