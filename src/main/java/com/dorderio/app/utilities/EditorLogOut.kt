package com.dorderio.app.utilities

import com.dorderio.app.activity.main.DesignEditorActivity

/**
 * Drops what the editor still has to do for the signed-in user before a log out: the pending save
 * and its follow-up, the deferred event, exports and uploads, so nothing of it runs afterwards.
 */
fun resetEditorData(activity: DesignEditorActivity) = with(activity) {
    skipNextSave = true
    actionOnSave = null
    deferredEvent = null
    pendingExports.clear()
    activeUploads.clear()
    pendingIds.clear()
    failedIds.clear()
    dirtyPages.clear()
}
