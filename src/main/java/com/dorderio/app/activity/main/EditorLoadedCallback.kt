/*
 * Invoking it calls DesignEditorActivity.onEditorLoaded, then onScreenSelected on the layers
 * fragment when one exists.
 */
package com.dorderio.app.activity.main

internal class EditorLoadedCallback(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        DesignEditorActivity.onEditorLoaded(activity)

        activity.layersFragment?.onScreenSelected()
    }
}
