/*
 * Tells the activity's layers fragment that a screen was selected, and does nothing when that
 * fragment is null.
 */
package com.dorderio.app.activity.main

private class NotifyLayersScreenSelected(
    private val activity: DesignEditorActivity
) : () -> Unit {
    override fun invoke() {
        activity.layersFragment?.onScreenSelected()
    }
}
