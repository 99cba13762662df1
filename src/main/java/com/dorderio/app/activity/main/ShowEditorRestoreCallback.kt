/*
 * Invoking it clears the activity's isRestoringElements flag.
 */
package com.dorderio.app.activity.main

internal class ShowEditorRestoreCallback(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.isRestoringElements = false
    }
}
