package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread

private suspend fun AsyncContext<StickerViewEditorActivity>.completeStickerDownload() {
    val activity = weakRef.get() ?: return
    // Returns early when the activity has been collected or no actions are produced.
    val actions = EditorActivity.getElementActions(3, activity, null, false) ?: return
    // Only reapply when remove-background availability differs from the current items
    val applyAction = weakRef.get()?.items?.any { it.type == ElementActionType.RemoveBackground } !=
            actions.any { it.type == ElementActionType.RemoveBackground }

    if (applyAction) {
        // The actions change the UI, so they are applied on the main thread.
        uiThread {
            applyElementActions(actions)
        }
    }
}
