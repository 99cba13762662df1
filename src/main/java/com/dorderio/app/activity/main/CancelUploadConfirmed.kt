/*
 * Handles the cancel choice in the upload-cancel dialog by setting the shared cancelled flag,
 * posting a cancel event, removing the uploads being deleted and clearing the rest, refreshing the
 * editor, then running onCancel.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.model.Event
import com.dorderio.core.util.Logger2
import kotlin.jvm.internal.Ref

internal class CancelUploadConfirmed(val cancelled: Ref.BooleanRef, val activity: DesignEditorActivity, val deletingIds: Array<String>, val onCancel: () -> Unit) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        cancelled.element = true

        Logger2.d("${activity.activeUploads.joinToString()}: Cancel or wait? Chose cancel")

        Event("cmdPhotoUploadCancel").postDelayed(0L)

        // Drops the IDs being deleted, so the lines below act only on uploads still active, e.g.
        // [a, b, c] minus [a] leaves [b, c].
        activity.activeUploads.removeAll(deletingIds)

        // The first remaining ID is captured before the list is cleared, so it can still be
        // selected afterwards.
        val newSelectId = activity.activeUploads.firstOrNull()
        if (newSelectId != null)
            activity.hasPendingSelection = true

        activity.activeUploads.forEach {
            activity.deleteElement(it)
        }

        if (newSelectId != null)
            activity.editorWebView?.runElementAction(newSelectId, "select")

        // Emptied after the deletes, so no upload stays tracked once cancel is chosen.
        activity.activeUploads.clear()

        activity.onBackPressedHandled(false)
        activity.updateEditorActions()

        onCancel()
    }
}
