/*
 * Fills an AlertBuilder with two buttons: Wait, which does nothing, and Cancel, which runs
 * CancelUploadConfirmed.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class CancelUploadDialogBuilder(val cancelled: Ref.BooleanRef, val activity: DesignEditorActivity, val deletingIds: Array<String>, val onCancel: () -> Unit) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<*>) = alertBuilder.run {
        positiveButton(R.string.wait, WaitUploadNoOp)

        // The same cancelled flag, activity, IDs and callback are passed on, so the confirm
        // handler can update state the caller shares.
        negativeButton(android.R.string.cancel, CancelUploadConfirmed(cancelled, activity, deletingIds, onCancel))
    }
}
