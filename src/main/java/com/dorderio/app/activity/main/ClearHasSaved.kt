/*
 * Callback that resets the activity's hasSaved flag to false when it is invoked.
 */
package com.dorderio.app.activity.main

class ClearHasSaved(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.hasSaved = false
    }
}
