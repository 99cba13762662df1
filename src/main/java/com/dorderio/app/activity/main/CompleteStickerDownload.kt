/*
 * Ends a sticker download with a failure message and forwards the id; the async path rechecks
 * element actions and reapplies them on the UI thread when needed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.utilities.showFailureMessage
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread
import kotlin.jvm.internal.Ref

fun StickerViewEditorActivity.completeStickerDownload(downloadId: Ref.ObjectRef<String>) {
    showFailureMessage(this)
    completeStickerDownload(downloadId.element)
}

private suspend fun AsyncContext<StickerViewEditorActivity>.completeStickerDownload() {
    // Stops if the activity was collected or getApplicableActionsForElements returns null.
    val activity = weakRef.get() ?: return
    val actions = activity.getApplicableActionsForElements() ?: return
    // Only reapply when remove-background availability differs from the current items
    val applyAction = weakRef.get()?.items?.any { it.type == ElementActionType.RemoveBackground } !=
            actions.any { it.type == ElementActionType.RemoveBackground }

    // If items is null, the left side is null, so applyAction is true.
    if (applyAction) {
        uiThread {
            applyElementActions(actions)
        }
    }
}
