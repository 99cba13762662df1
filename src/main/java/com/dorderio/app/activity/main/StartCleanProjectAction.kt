/*
 * Records the action as actionOnSave, then starts the save: share, download, convert, print and
 * pages wait for ensurePreviewThen to run a DeferredActionSave, while all other actions save at
 * once.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.nameLowercase

internal fun DesignEditorActivity.startCleanProjectAction(action: DesignEditorActivity.ActionOnSave) {
    this.actionOnSave = action

    when (action) {
        DesignEditorActivity.ActionOnSave.SHARE,
        DesignEditorActivity.ActionOnSave.DOWNLOAD,
        DesignEditorActivity.ActionOnSave.CONVERT,
        DesignEditorActivity.ActionOnSave.PRINT,
        DesignEditorActivity.ActionOnSave.PAGES ->
            ensurePreviewThen(DeferredActionSave(this, action))
        else ->
            save("before triggering action ${action.nameLowercase}", false)
    }
}
