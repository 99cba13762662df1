/*
 * Brings the editor back after loading. It takes the top of stateHistory without removing it,
 * shows the editor, enables controls, refreshes with false, and then calls onEditorLoaded.
 */
package com.dorderio.app.activity.main

internal class DesignEditorActivityShouldInterceptRequestFinish(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.currentState = activity.stateHistory.peek()
        activity.setEditorVisible(true)
        activity.setControlsEnabled(true)
        activity.refreshState(false)
        activity.onEditorLoaded()
    }
}
