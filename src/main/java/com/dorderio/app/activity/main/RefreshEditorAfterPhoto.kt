/*
 * Clears the busy flag, refreshes editor actions, then re-reports the current elements.
 */
package com.dorderio.app.activity.main

suspend fun DesignEditorActivity.refreshEditorAfterPhoto() {
    isBusy = false
    updateEditorActions()
    onElementsChanged(currentElements())
}
